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
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;

public class TabBABSController implements Initializable {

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
    ObservableList<CodiceDescrizione> lista_ente = FXCollections.observableArrayList();

    @FXML
    void btnAggiungi2(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchProdottoPool controller = loader.getController();

            HashMap lis = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");

            String rt = "";
            if (GESTIONE_VASCHE) {
                rt = ">0";
            }
            controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1 || CAST(a.sian_cod_stato_fisico AS UNSIGNED)=0) AND ("
                    + "(CAST(a.sian_cat_prodotto AS UNSIGNED)=102) OR "
                    + "(CAST(a.sian_cat_prodotto AS UNSIGNED)>=113 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=117) OR "
                    + "(CAST(a.sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=125) OR "
                    + "(CAST(a.sian_cat_prodotto AS UNSIGNED)>=201 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=209) "
                    + ") ", rt);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String prodotto = controller.getCodice();
            String descrd = controller.getDesString();//descrizione prodotto
            controller.getAttoCert();
            controller.getAnno();
            Double capacita = controller.getCapacita();
            controller.getID();

            stage.close();

            if (!prodotto.equals("")) {
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);//contine il json come stringa con tutti i campi della tab sian_ana_prodotto
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                double massa = 0.0;
                if (!prodotto.equals("")) {
                    if (!sian.contains("#ERR")) {
                        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject obj = ar.getJSONObject(i);
                            massa = obj.getDouble("sian_massa_volumica"); //massa volumica
                        }
                    }
                    if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                        loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        stage.setScene(new Scene((Pane) loader.load()));
                        SearchVasca controller2 = loader.getController();

                        if (GESTIONE_VASCHE) {
                            // apici e backslash raddoppiati per non uscire dal letterale SQL
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='"
                                    + prodotto.replace("\\", "\\\\").replace("'", "''") + "'"
                                    + " GROUP BY codice_vaso ");
                        } else {
                            controller2.setSearch(" GROUP BY codice_vaso ", "");
                        }
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();

                        String codice = controller2.getCodice();
                        String descr = controller2.getDescrizione();
                        capacita = controller2.getCapacita();
                        Double residuo = controller2.getResiduo();
                        Double giacenza = controller2.getGiacenza();
                        int idd = controller2.getID();

                        if (!codice.equals("")) {
                            int s = 0;
                            for (int i = 0; i < lista_2.size(); i++) {
                                if (lista_2.get(i).getColumn_codiceVasca().equals(codice)) {
                                    s += 1;
                                }
                            }
                            if (s == 0) {
                                lista_2.add(new ColumnTablePoolCompleta(idd, prodotto, descrd, codice, descr, giacenza, residuo,
                                        "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0., 3), FXMLDocumentController.util.MyMathRound(0., 3),
                                        true, "", "", null, null, "", "", "", 0, "", "", "", "", "0.0", "0.0", "", "", "", capacita));
                            } else {
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }
                        }
                    } else {
                        JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                        Double giacenza = 0.;
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                giacenza = rec.getDouble("litri");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                        lista_2.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0,
                                "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0., 3), FXMLDocumentController.util.MyMathRound(0., 3),
                                false, "", "", null, null, "", "", "", 0, "", "", "", "", "0.0", "0.0", "", "", "", 0));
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
            List<Integer> id_vasca = new ArrayList<>();
            for (int i = 0; i < lista_1.size(); i++) {//raccoglie le vasche la cui giacenza è uguale alla quantità utilizzata
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");

            String prodotto = editText_prodotto3.getText().trim();
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);//contine il json come stringa con tutti i campi della tab sian_ana_prodotto
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa = 0.0;
            if (!prodotto.equals("")) {
                if (!sian.contains("#ERR")) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica"); //massa volumica
                    }
                }
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = loader.getController();

                    if (GESTIONE_VASCHE) {
                        String src = " WHERE giacenza=0 ";
                        for (int i = 0; i < id_vasca.size(); i++) {
                            src += " OR id=" + id_vasca.get(i) + " ";
                        }

                        src += " GROUP BY codice_vaso";
                        // apici e backslash raddoppiati per non uscire dal letterale SQL
                        controller2.setSearch(src, " WHERE (residuo>0 AND cod_tipo_vino='"
                                + prodotto.replace("\\", "\\\\").replace("'", "''") + "' AND flg_gruppo='0') "
                                + "OR (residuo>0 AND flg_gruppo='1') GROUP BY codice_vaso ");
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
                        for (int i = 0; i < lista_3.size(); i++) {
                            if (lista_3.get(i).getColumn_codiceVasca().equals(codice)) {
                                s += 1;
                            }
                        }
                        if (s == 0) {
                            lista_3.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, residuo, "", "", "",
                                    "", null, FXMLDocumentController.util.MyMathRound(0., 3), FXMLDocumentController.util.MyMathRound(0., 3),
                                    true, "", "", null, null, "", "", "", 0, "", "", "", "", "", "", "", "", "", capacita));
                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                } else {
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza = 0.;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    lista_3.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0,
                            "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0., 3), FXMLDocumentController.util.MyMathRound(0., 3),
                            true, "", "", null, null, "", "", "", 0, "", "", "", "", "", "", "", "", "", 0));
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

    private void riempiComboBoxEnteCertificatore() throws JSONException {
        lista_ente.clear();
        lista_ente.add(null);

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT id,descrizione FROM ente_certificatore "
                + "WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                + "AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ");

        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_ente.add(new CodiceDescrizione(rec.getInt("id") + "", rec.getString("descrizione")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

}
