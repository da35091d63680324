package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CertificazioneComboBox;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;

/**
 * FXML Controller class
 */
public class TabSCDSController implements Initializable {

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    @FXML
    private TableView<ColumnTablePoolCompleta> table_1S;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_1I;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_2;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_3S;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_3I;

    boolean GESTIONE_VASCHE = false;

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
            // This local shadows the GESTIONE_VASCHE field, which this class never reads. The
            // parameter must be present and Boolean: a missing key throws a NullPointerException
            // when it is unboxed, and that exception is not in the catch list.
            boolean GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
            if (GESTIONE_VASCHE == true) {
                // The two filters list the same product categories in a different order. The only
                // real difference is the third argument, ">0", which is passed only when tank
                // management is on.
                controller.setSearch("",
                        " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1 OR CAST(a.sian_cod_stato_fisico AS UNSIGNED)=0) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=33)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=114))",
                        ">0");
            } else {
                controller.setSearch("",
                        " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1 OR CAST(a.sian_cod_stato_fisico AS UNSIGNED)=0) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=33)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=114))",
                        "");
            }

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String codiceProdotto = controller.getCodice();
            String descrizioneProdotto = controller.getDesString();
            String atto_cert = controller.getAttoCert(); //l'atto amministrativo certifica?
            controller.getStatoFisico();
            Double capacita = controller.getCapacita();

            // getCodice returning null would throw here. Only the empty string is treated as
            // "nothing chosen".
            if (codiceProdotto.equals("") == false) {
                CertificazioneComboBox ido = null;
                if (atto_cert.equals("2")) { //se c'è atto
                    riempiComboBoxCertificazione(codiceProdotto);
                    ido = choiceInputDialog("Idoneita", "Scegli l'idoneità", "Idoneita ", items);
                }

                double perc = 0.0;
                String num_prot = "";
                Date dt = null;
                String ente = "";
                CodiceDescrizione ente_cert = null;
                String data_ido = "";
                if (ido != null) {
                    num_prot = ido.getCodice();
                    // The date arrives as yyyy-mm-dd text. It is used unchanged in the tank filter
                    // and converted to a Date only once a tank has been picked.
                    data_ido = ido.getDescrizione(); //esempi 2016-03-03
                    ente = ido.getEntecert();
                    String id_ente = FXMLDocumentController.ricerca.getIdEnteCertificatore(ido.getEntecert());
                    // An unknown certifying body leaves ente_cert null even though ente still
                    // holds the name used in the filter.
                    if (id_ente.equals("") == false) {
                        ente_cert = new CodiceDescrizione(id_ente, ido.getEntecert());
                    }
                }
                String categoria, um, sian;
                double massa = 0.0;
                String prodotto = codiceProdotto;

                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                // If the reply contains "#ERR", massa stays 0.0. With several records, the last
                // record's sian_massa_volumica is the one kept.
                if (sian.contains("#ERR") == false) {
                    org.json.JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

                    for (int i = 0; i < ar.length(); i++) {
                        org.json.JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                };

                // Litre products, and kilogram products that have a mass density, go through tank
                // selection. Kilogram products with no density skip tanks and take stock from
                // giacenzaVino.
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    stage = new Stage();
                    stage.setMaximized(false);

                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = loader.<SearchVasca>getController();
                    // With tank management on, only tanks holding stock of this product under the
                    // same idoneity (protocol, date and body) are offered. The empty strings left
                    // over when there is no idoneity are matched literally.
                    if (GESTIONE_VASCHE == true) {
                        controller2.setSearch("",
                                " WHERE giacenza>0 AND cod_tipo_vino='" + escapeSqlString(codiceProdotto)
                                + "' AND data_ido='" + escapeSqlString(data_ido) + "' AND ente_cert='" + escapeSqlString(ente) + "' AND num_prot_ido='" + escapeSqlString(num_prot)
                                + "' GROUP BY codice_vaso ");
                    } else {
                        controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }

                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();

                    String codicevasca = controller2.getCodice();
                    String descrVasca = controller2.getDescrizione();
                    // The capacity from the tank overrides the capacity returned by the product
                    // search.
                    capacita = controller2.getCapacita();
                    Double residuo = controller2.getResiduo();
                    Double giacenza = controller2.getGiacenza();
                    int id_vasca = controller2.getID();
                    int s = 0;
                    if (codicevasca.equals("") == false) {
                        // data_ido is non-empty only when ido was set, so ido is never null at
                        // this point. The slash form is the one passed to parseStringToDate; a
                        // parse failure ends up in the outer catch.
                        if (data_ido.equals("") == false) {
                            data_ido = ido.getDescrizione().replace("-", "/"); //esempi 2016-03-03
                            dt = FXMLDocumentController.util.parseStringToDate(data_ido);
                        }

                        lista_2.add(new ColumnTablePoolCompleta(
                                id_vasca,
                                codiceProdotto,
                                descrizioneProdotto,
                                codicevasca,
                                descrVasca,
                                giacenza,
                                residuo,
                                "",
                                "",
                                "",
                                "",
                                null,
                                FXMLDocumentController.util.MyMathRound(0, 3),
                                FXMLDocumentController.util.MyMathRound(0, 3),
                                true,
                                "",
                                num_prot,
                                ente_cert,
                                dt,
                                "",
                                "",
                                "",
                                0.0,
                                "", "", "", "", "", "", "", "", "", capacita
                        ));
                        table_2.refresh();
                    }
                } else { //vendita no massa
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza = 0.;
                    // Only the last record's litri is kept. A bad record shows an error and the
                    // loop continues, so a valid stock value read before it can survive.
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
                            "",
                            "",
                            "",
                            giacenza,
                            0.0,
                            "",
                            "",
                            "",
                            "",
                            null,
                            FXMLDocumentController.util.MyMathRound(0, 3),
                            FXMLDocumentController.util.MyMathRound(0, 3),
                            false,
                            "",
                            "",
                            null,
                            null,
                            "",
                            "",
                            "",
                            0.0,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            0.0
                    ));

                    table_2.refresh();
                }
            }
        } catch (JSONException | ParseException | IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Doubles backslashes, then doubles single quotes, so the value can sit inside a single-quoted
     * SQL literal. Backslashes go first so the quote handling adds none for the second step to
     * double again. Example: O'Neil\x becomes O''Neil\\x. A null input returns null, so the
     * caller's concatenation would put the text "null" into the query.
     */
    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Rebuilds the shared items list from the idoneitaAnagGiacenza reply. The first entry is
     * always null, which gives the dialog a no-selection choice. A reply containing "#ERR:" shows
     * an error and leaves only that null entry. A reply containing "[|null|]" or "[]" adds
     * nothing.
     */
    private void riempiComboBoxCertificazione(String prodotto) throws JSONException {
        String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(prodotto);

        items.clear();
        items.add(null);
        if (res.contains("#ERR:") == false) {
            if (res.contains("[|null|]") == false && res.contains("[]") == false) {
                // Records are split on commas after every square bracket is removed, so a comma
                // inside a field would split that record in two.
                String[] row = res.replace("[", "").replace("]", "").split(","); //separo in record i dati
                for (int i = 0; i < row.length; i++) {
                    // The -1 limit keeps empty trailing fields, so a record with an empty last
                    // field still counts as three parts. Records that do not have exactly three
                    // "#@"-separated parts are skipped without any notice.
                    String[] rowinrow = row[i].split("\\#@", -1); //i campi di ogni record
                    if (rowinrow.length == 3) {
                        items.add(new CertificazioneComboBox(
                                rowinrow[0].trim(), //numero certificazione
                                rowinrow[1].trim(), //data
                                rowinrow[2].trim() //entecertificatore
                        ));
                    }
                }
            }

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
        }
    }

    /**
     * Shows the choices with nothing preselected. Cancel and closing the dialog both give null.
     * Any other button returns the current selection, which may be the leading null entry or no
     * selection at all, so callers must handle null.
     */
    public CertificazioneComboBox choiceInputDialog(String title, String headerText, String contentText, ObservableList<CertificazioneComboBox> choices) {
        ChoiceDialog<CertificazioneComboBox> choice = new ChoiceDialog<>(null, choices);
        choice.setResultConverter(buttonType -> {
            if (buttonType == ButtonType.CANCEL) {
                return null;
            } else {
                return choice.getSelectedItem();
            }
        });
        choice.setTitle(title);
        choice.setHeaderText(headerText);
        choice.setContentText(contentText);
        Optional<CertificazioneComboBox> result = choice.showAndWait();

        if (result.isPresent() == true) {
            return choice.getSelectedItem();
        } else {
            return null;
        }

    }


    @FXML
    void btnAggiungi3S(ActionEvent event) {
        try {
            String codice = editText_prodotto3.getText().trim();
            HashMap lis = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
            if (codice.equals("") == true) {
                return;
            }
            String codiceC = "", descrC = "";

            Double giacenzaC = 0.;
            String categoria, um;
            double massa = 0.0;
            String ret, prodotto = codice, stato_fisico = "";

            ret = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto).replace("null", "");
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            if (ret.contains("#ERR") == false) {
                org.json.JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(ret);

                for (int j = 0; j < ar.length(); j++) {
                    org.json.JSONObject obj = ar.getJSONObject(j);
                    massa = obj.getDouble("sian_massa_volumica");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);

                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = loader.<SearchVasca>getController();
                    // vasche completamente svuotate dal prelievo: restano selezionabili
                    List<Integer> id_vasca = new ArrayList<Integer>();
                    for (int i = 0; i < lista_1.size(); i++) {
                        double val = lista_1.get(i).getColumn_giacenza();
                        double val2 = lista_1.get(i).getColumn_qtaL();
                        // This uses exact double equality, so a rounding difference such as 99.999
                        // against 100.0 leaves a tank off the list.
                        if (val == val2) {
                            id_vasca.add(lista_1.get(i).getColumn_id());
                        }
                    }
                    if (GESTIONE_VASCHE == true) {
                        // Empty tanks, plus the tanks emptied by lista_1, form the first filter.
                        // For example, ids 4 and 9 give " WHERE giacenza=0 OR id=4 OR id=9 ".
                        String src = " WHERE giacenza=0 ";
                        for (int i = 0; i < id_vasca.size(); i++) {
                            src += " OR id=" + id_vasca.get(i) + " ";
                        }
                        // The second filter offers tanks with free space that either already hold
                        // this product (flg_gruppo=0) or are group tanks (flg_gruppo=1).
                        controller2.setSearch(src, " WHERE ("
                                + "(residuo>0 AND a.cod_tipo_vino='" + escapeSqlString(prodotto) + "' AND "
                                + " a.flg_gruppo=0) OR (residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");
                    } else {
                        controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();

                    String codiceV = controller2.getCodice(), descrV;
                    double residuoV, capacitaV, giacenzaV;
                    boolean flgMisc = false;
                    descrV = controller2.getDescrizione();
                    residuoV = controller2.getResiduo();
                    capacitaV = controller2.getCapacita();
                    giacenzaV = controller2.getGiacenza();
                    controller2.getID();
                    if (codiceV.equals("") == false) {

                        int idV = controller2.getID();
                        if (codiceV.equals("") == false) {
                            double capacita = 0;

                            int s = 0;
                            // A tank may appear only once in lista_3. A repeat shows a toast and
                            // adds nothing.
                            for (int i = 0; i < lista_3.size(); i++) {
                                if (lista_3.get(i).getColumn_codiceVasca().equals(codiceV) == true) {
                                    s++;
                                }
                            }

                            if (s == 0) {
                                // If the tank is also in lista_1, stock and free space are
                                // recomputed after the withdrawal. Capacity from getCapacitaVasca
                                // is multiplied by 100 and the result divided by 100. Example:
                                // capacity 50, stock 3000, withdrawal 1000 gives 5000 - 2000 =
                                // 3000, then 30.000. The stock and the withdrawal are not scaled,
                                // so the two sides are not in the same unit unless
                                // getCapacitaVasca returns hundreds.
                                for (int i = 0; i < lista_1.size(); i++) {
                                    if ((lista_1.get(i).getColumn_codiceVasca().equals(codiceV) == true)) {
                                        capacita = FXMLDocumentController.ricerca.getCapacitaVasca(lista_1.get(i).getColumn_id());
                                        giacenzaV = lista_1.get(i).getColumn_giacenza() - lista_1.get(i).getColumn_qtaL();
                                        capacita = capacita * 100;
                                        residuoV = (capacita - giacenzaV);
                                        residuoV = FXMLDocumentController.util.MyMathRound(residuoV / 100, 3);

                                    }
                                }
                                lista_3.add(new ColumnTablePoolCompleta(
                                        idV, //id vasca
                                        prodotto, // cod_tipo_vino
                                        "", // descr_vino
                                        codiceV, //codiceVasca
                                        descrV,
                                        giacenzaV,
                                        residuoV,
                                        "",
                                        "",
                                        "",
                                        "",
                                        null,
                                        FXMLDocumentController.util.MyMathRound(0, 3),
                                        FXMLDocumentController.util.MyMathRound(0, 3),
                                        flgMisc,
                                        "",
                                        "",
                                        null,
                                        null,
                                        "",
                                        "",
                                        "",
                                        0.0,
                                        "", "", "", "", "", "", "", "", "", capacitaV
                                ));
                                table_3S.refresh();
                            } else {
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }
                        }
                    }
                } else if (um.toLowerCase().equals("kg") && massa == 0) {
                    JSONArray ar1 = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    double giacenza_back = 0.0;
                    for (int j = 0; j < ar1.length(); j++) {
                        org.json.JSONObject obj1 = ar1.getJSONObject(j);
                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj1.getDouble("litri"), 3);
                    }
                    giacenzaC = giacenza_back;
                    lista_3.add(new ColumnTablePoolCompleta(
                            0,
                            prodotto,
                            "",
                            "",
                            "",
                            giacenza_back,
                            0.0,
                            "",
                            "",
                            "",
                            "",
                            null,
                            FXMLDocumentController.util.MyMathRound(0, 3),
                            FXMLDocumentController.util.MyMathRound(0, 3),
                            false,
                            "",
                            "",
                            null,
                            null,
                            "",
                            "",
                            "",
                            0.0,
                            "", "", "", "", "", "", "", "", "", 0
                    ));

                    table_3S.refresh();
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    @FXML
    void btnAggiungi3I(ActionEvent event) {
        try {
            String prodotto = editText_prodotto3.getText().trim();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoMexalEtic.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Vasca");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchProdottoEticController controller = loader.<SearchProdottoEticController>getController();
            controller.setSearch(prodotto);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String codice = controller.getCodice();
            String descr = controller.getDesString();

            lista_3.add(new ColumnTablePoolCompleta(
                    0, //id vasca
                    prodotto, // cod_tipo_vino
                    "", // descr_vino
                    "", //codiceVasca
                    "",
                    0.0,
                    0.0,
                    "",
                    "",
                    "",
                    "",
                    null,
                    0,
                    0,
                    false,
                    "",
                    "",
                    null,
                    null,
                    codice,
                    descr,
                    "",
                    0.0,
                    "", "", "", "", "", "", "", "", "", 0
            ));

            table_3I.refresh();
        } catch (IOException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            return;
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            return;
        }
    }

    /**
     * The two tables in each of the pairs 1S/1I and 3S/3I share lista_1 and lista_3 respectively.
     * Removing by the selected index is correct only if each table shows the whole list unfiltered
     * and unsorted; otherwise the wrong row is removed.
     */
    @FXML
    void btnElimina1I(ActionEvent event) {
        int idriga = table_1I.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_1.remove(idriga);
            table_1I.refresh();
        }
    }

    @FXML
    void btnElimina1S(ActionEvent event) {
        int idriga = table_1S.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_1.remove(idriga);
            table_1S.refresh();
        }
    }

    @FXML
    void btnElimina2(ActionEvent event) {
        int idriga = table_2.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_2.remove(idriga);

            table_2.refresh();
        }
    }

    @FXML
    void btnElimina3I(ActionEvent event) {
        int idriga = table_3I.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_3.remove(idriga);
            table_3I.refresh();
        }
    }

    @FXML
    void btnElimina3S(ActionEvent event) {
        int idriga = table_3S.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_3.remove(idriga);
            table_3S.refresh();
        }
    }
}
