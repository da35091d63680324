package vin.controller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.time.LocalDate;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CertificazioneComboBox;
import vin.Class.CodiceDescrizioneComboBox;
import vin.Class.ColumnTablePoolCompleta;

public class TabDOLCController implements Initializable {

    @FXML
    public TextField editText_prodotto1;
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_cert1;
    @FXML
    private ComboBox<CodiceDescrizioneComboBox> cmbx_entecertificatore;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca2;

    @FXML
    public TextField editText_nprotidoneita3;
    @FXML
    public DatePicker dtp_dataidoneita3;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;

   
    boolean GESTIONE_VASCHE = false;

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    @FXML
    void btnAggiungi2(ActionEvent event) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Prodotto");
        stage.setScene(new Scene((Pane) loader.load()));
        SearchProdottoPool controller = (SearchProdottoPool) (loader.getController());
        controller.setSearch("", " AND a.sian_cod_stato_fisico='1' "
                + "AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR "
                        + "(CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR "
                        + "(CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR "
                        + "(CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR "
                        + "(CAST(a.sian_cat_prodotto AS UNSIGNED)=11)) ", "");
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

            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = ((boolean) map.get("GESTIONE_VASCHE"));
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

                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && (massa > 0))) {

                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = (SearchVasca) (loader.getController());

                    FXMLDocumentController.util.getParameters();

                    if (GESTIONE_VASCHE) {
                        controller2.setSearch("", " WHERE giacenza>0 AND a.cod_tipo_vino='" + prodotto.replace("\\", "\\\\").replace("'", "''") + "'  GROUP BY codice_vaso ");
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

                    if (!"".equals(codiceV)) {

                        int s = 0;

                        for (int i = 0; i < lista_2.size(); i++) {
                            if (lista_2.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                s = s + 1;
                            }
                        }

                        if (s == 0) {
                            lista_2.add(new ColumnTablePoolCompleta(
                                    idV,
                                    prodotto,
                                    descr,
                                    codiceV,
                                    descrV,
                                    giacenzaV, residuoV,
                                    "",
                                    "",
                                    "",
                                    "",
                                    null,
                                    FXMLDocumentController.util.MyMathRound(0.00, 3),
                                    FXMLDocumentController.util.MyMathRound(0.00, 3),
                                    false,
                                    "",
                                    "",
                                    null,
                                     null,
                                    "",
                                    "",
                                    "",
                                    0.00,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    capacitaV
                            ));

                            table_vasca2.setItems(lista_2);

                        } else {
                             
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }

                    }

                } else {
                    // product not kept in tanks: one row with its whole stock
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

                    lista_2.add(new ColumnTablePoolCompleta(
                            0,
                            prodotto,
                            descr,
                            "",
                            "",
                            giacenza, 0.00,
                            "",
                            "",
                            "",
                            "",
                            null,
                            FXMLDocumentController.util.MyMathRound(0.00, 3),
                            FXMLDocumentController.util.MyMathRound(0.00, 3),
                            false,
                            "",
                            "",
                            null,
                            null,
                            "",
                            "",
                            "",
                            0.00,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            0.00
                    ));

                    table_vasca2.setItems(lista_2);
                }
            }

        }
        
    }

    @FXML
    void btnElimina2(ActionEvent event) {
        try {

            int idriga = table_vasca2.getSelectionModel().getSelectedIndex();

            if (idriga != -1) {
                lista_2.remove(idriga);
                table_vasca2.setItems(lista_2);
            }

        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    @FXML
    void btnAggiungi1(ActionEvent event) {
        try {

            CertificazioneComboBox val = cmbx_cert1.getSelectionModel().getSelectedItem();

            String num_prot = "";
            String data_ido = "";
            String ente_cert = "";

            if (val != null) {

                num_prot = val.getCodice().trim();
                ente_cert = val.getEntecert().trim();
                data_ido = val.getDescrizione().trim();

            }

            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = ((boolean) map.get("GESTIONE_VASCHE"));
            String prodotto = editText_prodotto1.getText().trim();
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

                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && (massa > 0))) {

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = (SearchVasca) (loader.getController());

                    FXMLDocumentController.util.getParameters();

                    if (GESTIONE_VASCHE) {
                        controller2.setSearch("", " WHERE giacenza>0 AND a.cod_tipo_vino='" + prodotto.replace("\\", "\\\\").replace("'", "''")
                                + "' AND a.data_ido='" + data_ido.replace("\\", "\\\\").replace("'", "''")
                                + "' AND a.ente_cert='" + ente_cert.replace("\\", "\\\\").replace("'", "''")
                                + "' AND a.num_prot_ido='" + num_prot.replace("\\", "\\\\").replace("'", "''") + "' GROUP BY codice_vaso ");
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

                        for (int i = 0; i < lista_1.size(); i++) {
                            if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) {
                                s = s + 1;
                            }
                        }

                        if (s == 0) {
                            lista_1.add(new ColumnTablePoolCompleta(
                                    id,
                                    prodotto,
                                    "",
                                    codice,
                                    descr,
                                    giacenza, residuo,
                                    "",
                                    "",
                                    "",
                                    "",
                                    null,
                                    FXMLDocumentController.util.MyMathRound(0.00, 3),
                                    FXMLDocumentController.util.MyMathRound(0.00, 3),
                                    true,
                                    "",
                                    "",
                                    null,
                                     null,
                                    "",
                                    "",
                                    "",
                                    0.00,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    capacita
                            ));
                            
                            table_vasca1.setItems(lista_1);
                        } else {
                              
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }

                } else {
                    // product not kept in tanks: one row with its whole stock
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

                    lista_1.add(new ColumnTablePoolCompleta(
                            0,
                            prodotto,
                            "",
                            "",
                            "",
                            giacenza, 0.00,
                            "",
                            "",
                            "",
                            "",
                            null,
                            FXMLDocumentController.util.MyMathRound(0.00, 3),
                            FXMLDocumentController.util.MyMathRound(0.00, 3),
                            false,
                            "",
                            "",
                            null,
                            null,
                            "",
                            "",
                            "",
                            0.00,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            0.00
                    ));

                    table_vasca1.setItems(lista_1);
                }
            }

        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }

    }

    @FXML
    void btnAggiungi3(ActionEvent event) {
        

        try {

            List<Integer> id_vasca = new ArrayList<Integer>();

            for (int i = 0; i < lista_1.size(); i++) {
                double val = (double) lista_1.get(i).getColumn_giacenza();
                double val2 = (double) lista_1.get(i).getColumn_qtaL();

                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());

                }
            }

            String num_prot = editText_nprotidoneita3.getText().trim();

            String data_ido = "";
            LocalDate enddtpw = dtp_dataidoneita3.getValue();

            if (enddtpw != null) {
                data_ido = enddtpw.toString();
            }

            String ente_cert = "";

            CodiceDescrizioneComboBox we = (CodiceDescrizioneComboBox) cmbx_entecertificatore.getSelectionModel().getSelectedItem();

            if (we != null) {

                ente_cert = we.getDescrizione();
            }

            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = ((boolean) map.get("GESTIONE_VASCHE"));
            String prodotto = editText_prodotto1.getText().trim();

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

                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && (massa > 0))) {

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = (SearchVasca) (loader.getController());

                    if (GESTIONE_VASCHE) {
                        String src = " WHERE giacenza=0 ";

                        // tanks fully emptied into the first table count as free
                        for (int i = 0; i < id_vasca.size(); i++) {
                            src = src + " OR id=" + id_vasca.get(i) + " ";
                        }

                        controller2.setSearch(src, " WHERE ((residuo>0 AND a.cod_tipo_vino='" + prodotto.replace("\\", "\\\\").replace("'", "''")
                                + "' AND a.data_ido='" + data_ido.replace("\\", "\\\\").replace("'", "''")
                                + "' AND a.ente_cert='" + ente_cert.replace("\\", "\\\\").replace("'", "''")
                                + "' AND a.num_prot_ido='" + num_prot.replace("\\", "\\\\").replace("'", "''")
                                + "' AND a.flg_gruppo=0) OR (residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");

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

                    if (!codice.equals("")) {

                        int s = 0;

                        for (int i = 0; i < lista_3.size(); i++) {
                            if (lista_3.get(i).getColumn_codiceVasca().equals(codice)) {
                                s = s + 1;
                            }
                        }

                        // a tank also used in the first table keeps what is left after that draw
                        for (int i = 0; i < lista_1.size(); i++) {
                            if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) {

                                capacita = FXMLDocumentController.ricerca.getCapacitaVasca((int) lista_1.get(i).getColumn_id());
                                giacenza = lista_1.get(i).getColumn_giacenza() - lista_1.get(i).getColumn_qtaL();

                                capacita = capacita * 100;

                                residuo = capacita - giacenza;

                                residuo = FXMLDocumentController.util.MyMathRound((double) residuo / 100, 3);

                            }
                        }

                        if (s == 0) {
                            lista_3.add(new ColumnTablePoolCompleta(
                                    id,
                                    prodotto,
                                    "",
                                    codice,
                                    descr,
                                    giacenza, residuo,
                                    "",
                                    "",
                                    "",
                                    "",
                                    null,
                                    FXMLDocumentController.util.MyMathRound(0.00, 3),
                                    FXMLDocumentController.util.MyMathRound(0.00, 3),
                                    false,
                                    "",
                                    "",
                                    null,
                                     null,
                                    "",
                                    "",
                                    "",
                                    0.00,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    capacita
                            ));
                            table_vasca3.setItems(lista_3);
                        } else {
                             
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }

                } else {
                    // product not kept in tanks: one row with its whole stock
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

                    lista_3.add(new ColumnTablePoolCompleta(
                            0,
                            prodotto,
                            "",
                            "",
                            "",
                            giacenza, 0.00,
                            "",
                            "",
                            "",
                            "",
                            null,
                            FXMLDocumentController.util.MyMathRound(0.00, 3),
                            FXMLDocumentController.util.MyMathRound(0.00, 3),
                            false,
                            "",
                            "",
                            null,
                            null,
                            "",
                            "",
                            "",
                            0.00,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            0.00
                    ));

                    table_vasca3.setItems(lista_3);
                }

            }

        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }

    }

}
