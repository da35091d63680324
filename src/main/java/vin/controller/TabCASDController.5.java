package vin.controller;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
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
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniDocumenti;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.IdoneitaImbSfuso;
import vin.Class.ProgressBAr;
import vin.Class.ProgressImportDBEsterno;

/**
 * Controller of the CASD tab: the handlers that add and remove rows in the product, tank
 * and lot tables, the search and import actions, and the save, reset, delete and edit
 * actions for operations.
 */
public class TabCASDController implements Initializable {

    public int idRowSelected = -1;

    public ObservableList<ColumnTablePoolCompleta> lista_vasca_aq = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_lotto_aq = FXCollections.observableArrayList();
    public ObservableList<IdoneitaImbSfuso> lista_cmbxidoneita_aq = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_kg_aq = FXCollections.observableArrayList();
    boolean GESTIONE_VASCHE = false;

    public ObservableList<ColumnTableOperazioniDocumenti> lista_operazioni = FXCollections.observableArrayList();

    @FXML
    public TableView<ColumnTableOperazioniDocumenti> table_operazioni;

    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca_aq;

    @FXML
    public TableView<ColumnTablePoolCompleta> table_kg_aq;

    @FXML
    public TableView<ColumnTablePoolCompleta> table_lotto_aq;

    @FXML
    private void btnRicercaOperazione(ActionEvent event) throws IOException, JSONException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Ricerca");
        stage.setScene(new Scene((Pane) loader.load()));
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
        RicercaStampaOperazioneController controller = loader.getController();
        String oper = "CASD";
        controller.setOperazione(oper);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
        String resultJSON = controller.getResult();

        List<String> id_list = new ArrayList<>();
        List<String> response_list = new ArrayList<>();
        List<String> check_list = new ArrayList<>();

        // An empty result means nothing was picked, so the form is cleared. A "#ERR:" prefix holds
        // an error message, which is shown without the prefix.
        if (resultJSON.equals("")) {
            resetta();
        } else {
            String r = "";

            if (!resultJSON.equals("#ERR:")) {
                // The list is cleared only on a valid reply, so an error keeps the previous
                // results shown.
                lista_operazioni.clear();
                JSONArray arrayJson;
                JSONObject rec;

                arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                int i = 0;
                while (i < arrayJson.length()) {
                    try {
                        rec = arrayJson.getJSONObject(i);
                        // The stored date comes as year-month-day and is shown as day-month-year.
                        String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                        lista_operazioni.add(new ColumnTableOperazioniDocumenti(false,
                                rec.getInt("id"),
                                currentDate,
                                rec.getString("cod_oper"),
                                rec.getString("sigla"),
                                rec.getInt("serie"),
                                rec.getInt("numero"),
                                rec.getInt("progressivo")));
                        i = i + 1;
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

    }

    @FXML
    private void btnAggiungiKgAQ() throws IOException, JSONException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Prodotto");
        stage.setScene(new Scene((Pane) loader.load()));

        SearchProdottoController controller = loader.getController();

        // The first group allows categories 1-35, 37-40, 101-117, 123-126, 128 and 200-209
        // measured in Kg; the second group repeats the same ranges and adds that density must be
        // 0. Both must hold.
        String query_tmp = "   AND (((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=40) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_um='Kg' ) AND   (((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=40) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_massa_volumica=0 )";

        controller.setSearch("", query_tmp, "");

        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
        /*
         * ritorno con i dati codice e descrizione
         */
        String codiceProdotto = controller.getCodice();
        String descrProdotto = controller.getDesString();

        String lotto = "";
        // An empty code means the search window was closed without picking, and then no row is
        // added.
        if (!codiceProdotto.equals("")) {

            lista_kg_aq.add(new ColumnTablePoolCompleta(0,
                    codiceProdotto,
                    descrProdotto,
                    "",
                    "",
                    0.00,
                    0.00,
                    "",
                    "",
                    "",
                    "",
                    null,
                    0,
                    0.00,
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
                    0));
        }

        table_kg_aq.setItems(lista_kg_aq);

    }

    @FXML
    private void btnEliminaKgAQ() {
        // -1 means no row is selected, and then nothing is removed.
        int idriga = table_kg_aq.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_kg_aq.remove(idriga);
            table_kg_aq.setItems(lista_kg_aq);
        }

    }

    @FXML
    private void btnAggiungiVascaAQ() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane) loader.load()));

            SearchProdottoPool controller = loader.getController();

            /*
             * Leggo il parametro GESTIONE_VASCHE
             */
            HashMap lis = FXMLDocumentController.util.getParameters();

            // This local shadows the GESTIONE_VASCHE field, which is never written here. A missing
            // parameter gives null and the unboxing throws NullPointerException, which the catch
            // below does not handle.
            boolean GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");

            // The two OR branches share physical state 1, the same category ranges (37-42, plus
            // 131-134) and unit 'l', but the second asks for density above 0 instead of the unit.
            // Only products that pass either branch can be placed in a tank.
            String query_tmp = " AND ((CAST(sian_cod_stato_fisico AS UNSIGNED)=1  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 134 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=131 AND CAST(sian_cat_prodotto AS UNSIGNED)<=133) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209))  AND sian_um='l' )) OR (CAST(sian_cod_stato_fisico AS UNSIGNED)=1  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 134 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=131 AND CAST(sian_cat_prodotto AS UNSIGNED)<=133) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209)) AND sian_massa_volumica>0 )";

            controller.setSearch("", query_tmp, "");

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            /*
             * ritorno con i dati codice e descrizione
             */
            String codiceProdotto = controller.getCodice();
            String descrizioneProdotto = controller.getDesString();
            String atto_cert = controller.getAttoCert();
            if (!codiceProdotto.equals("")) {
                String ido = "";

                // Suitability is only asked for when the product's certification act is "2";
                // otherwise ido stays empty and the tank row gets no protocol, body or date.
                if (atto_cert.equals("2")) {
                    String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(codiceProdotto).replace("null", "");

                    if (res.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                        return;
                    } else if (!res.equals("[]")) {
                        // The reply is split on commas after the brackets are removed, so a field
                        // holding a comma would split one record into two. Each record carries
                        // code, description and certifying body separated by "#@"; the -1 limit
                        // keeps empty trailing fields so the three indexes line up.
                        String[] row = res.replace("[", "").replace("]", "").split(",");

                        for (int i = 0; i < row.length; i++) {

                            String[] rowinrow = row[i].split("\\#@", -1);

                            if (rowinrow.length > 0) {
                                // rowinrow.length is always at least 1 after split, so this guard
                                // does not stop a record with fewer than three fields from
                                // throwing ArrayIndexOutOfBoundsException.
                                lista_cmbxidoneita_aq.add(new IdoneitaImbSfuso(rowinrow[0], rowinrow[1], rowinrow[2]));
                            }
                        }

                        int ui = 0;
                        if (lista_cmbxidoneita_aq.size() > 0) {
                            List<String> l = new ArrayList<>();

                            // i and ui always move together, so both index the same element.
                            for (int i = 0; i < lista_cmbxidoneita_aq.size(); i++, ui++) {
                                l.add(lista_cmbxidoneita_aq.get(ui).getCodice() + " | " + lista_cmbxidoneita_aq.get(ui).getDescrizione() + " | " + lista_cmbxidoneita_aq.get(ui).getEntecert());
                            }
                            // Each choice is "code | description | body"; the split below relies
                            // on that " | " separator and order. Rows added earlier are never
                            // cleared from lista_cmbxidoneita_aq, so choices from previous
                            // products show up again.
                            ido = choiceInputDialog("Idoneita", "Scegli l'idoneit\u00e0", "Idoneita ", l);

                        }
                    }
                }
                CodiceDescrizione ente_cert = null;

                String data_ido = "";
                String num_prot = "";
                String ente = "";
                if (!ido.equals("")) {
                    // Position 0 is used as the protocol number and position 1 as the suitability
                    // date, matching how they are stored in the tank row and the tank filter.
                    String[] val = ido.split(" \\| ");
                    num_prot = val[0].trim();
                    data_ido = val[1].trim();
                    ente = val[2].trim();

                    String rest = FXMLDocumentController.ricerca.getIdEnteCertificatore(val[2].trim());
                    // An empty reply means the body has no id, and the row keeps a null ente_cert.
                    if (!rest.equals("")) {
                        ente_cert = new CodiceDescrizione(rest, val[2].trim());
                    }
                }

                FXMLLoader loader2 = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                Stage stage2 = new Stage();
                stage2.setMaximized(false);
                stage2.setTitle("Vasca");
                stage2.setScene(new Scene((Pane) loader2.load()));

                SearchVasca controller2 = loader2.getController();
                if (GESTIONE_VASCHE) {
                    // With tank management on, the second filter limits tanks to those holding a
                    // remainder of the chosen product with the same suitability date, certifying
                    // body and protocol number; every value goes through sqlLiteral because it
                    // ends up inside quotes. When no suitability was chosen these three values are
                    // empty strings and the filter asks for empty columns.
                    controller2.setSearch(" WHERE giacenza=0 GROUP BY codice_vaso ", " WHERE residuo>0 AND cod_tipo_vino='" + sqlLiteral(codiceProdotto) + "' AND data_ido='" + sqlLiteral(data_ido) + "' AND ente_cert='" + sqlLiteral(ente) + "' AND num_prot_ido='" + sqlLiteral(num_prot) + "' GROUP BY codice_vaso ");
                } else {
                    controller2.setSearch(" GROUP BY codice_vaso ", "");
                }

                stage2.initModality(Modality.APPLICATION_MODAL);
                stage2.setResizable(false);
                stage2.showAndWait();
                /*
                 * Ritorno dati
                 */
                String codicevasca = controller2.getCodice();
                String descrvasca = controller2.getDescrizione();
                double capacita = controller2.getCapacita();
                double residuo = controller2.getResiduo();
                double giacenza = controller2.getGiacenza();
                int id_vasca = controller2.getID();
                int s = 0;
                if (!codicevasca.equals("")) {
                    Date dt = null;
                    if (!data_ido.equals("")) {
                        // Dashes are changed to slashes before parsing, so "12-03-2020" is read as
                        // "12/03/2020".
                        data_ido = data_ido.replace("-", "/");
                        dt = FXMLDocumentController.util.parseStringToDate(data_ido);

                    }
                    lista_vasca_aq.add(new ColumnTablePoolCompleta(id_vasca,
                            codiceProdotto,
                            descrizioneProdotto,
                            codicevasca,
                            descrvasca,
                            FXMLDocumentController.util.MyMathRound(giacenza, 3),
                            FXMLDocumentController.util.MyMathRound(residuo, 3),
                            "",
                            "",
                            "",
                            "",
                            null,
                            0,
                            0.00,
                            false,
                            "",
                            num_prot,
                            ente_cert,
                            dt,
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
                            capacita));
                    table_vasca_aq.setItems(lista_vasca_aq);
                }
            }
        } catch (IOException | JSONException | ParseException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Escapes a value for use inside a single-quoted SQL literal: backslashes are doubled first,
     * then each quote becomes two quotes, so "O'Neil\x" becomes "O''Neil\\x". Doing the quotes
     * first would leave their escape open to the backslash pass. A null value gives an empty
     * string, so the filter then matches an empty column.
     */
    private static String sqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @FXML
    private void btnEliminaVascaAQ() {
        int idriga = table_vasca_aq.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_vasca_aq.remove(idriga);
            table_vasca_aq.setItems(lista_vasca_aq);
        }

    }

    @FXML
    private void btnAggiungiLottoAQ() throws IOException, JSONException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoDocumenti.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Prodotto");
        stage.setScene(new Scene((Pane) loader.load()));

        SearchProdottoDocumentiController controller = loader.getController();

        // Lots take only products whose physical state is above 1, the opposite of the tank
        // search, which takes only state 1.
        String query_tmp = " AND CAST(sian_cod_stato_fisico AS UNSIGNED)>1  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 134 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=131 AND CAST(sian_cat_prodotto AS UNSIGNED)<=133) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) )";

        controller.setSearch("", query_tmp);

        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
        /*
         * ritorno con i dati codice e descrizione
         */
        String codiceProdotto = controller.getCodice();
        String descrProdotto = controller.getDesString();

        String codmx = controller.getCodiceMX();
        /*
         * Cerco se ci sono Lotti e li propongo in lista, altrimenti vuoto
         */
        String lotto = "";
        // Lots are offered even when no product was picked, and the row below is added in any
        // case, including an empty code. After an error a row with an empty lot is still added.
        String lotti = FXMLDocumentController.ricerca.getLottiFromTableCMovimentiLotti(codiceProdotto);
        List<String> list = new ArrayList<>();
        if (!lotti.contains("#ERR")) {
            JSONArray arrayJson;
            JSONObject rec;

            arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(lotti);
            // The leading empty entry lets the user add the row without a lot.
            list.add("");
            for (int i = 0; i < arrayJson.length(); i++) {
                rec = arrayJson.getJSONObject(i);

                list.add(rec.getString("cod_lotto"));
            }
            // The replace turns a null result from the dialog into an empty lot.
            lotto = choiceInputDialog("Lotto", "Scegli un Lotto", "Lotto", list).replace("null", "");

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", lotti);
        }
        lista_lotto_aq.add(new ColumnTablePoolCompleta(0,
                codiceProdotto,
                descrProdotto,
                "",
                "",
                0.00,
                0.00,
                "",
                "",
                "",
                "",
                null,
                0,
                0.00,
                false,
                "",
                "",
                null,
                null,
                codmx,
                "",
                lotto,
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
                0));

        table_lotto_aq.setItems(lista_lotto_aq);

    }

    @FXML
    private void btnEliminaLottoAQ() {
        int idriga = table_lotto_aq.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_lotto_aq.remove(idriga);
            table_lotto_aq.setItems(lista_lotto_aq);
        }
    }

    /*
     * salva operazione
     */
    @FXML
    private void btnSalvaOperazione() {
        try {
            this.salva();

        } catch (JSONException | IOException | URISyntaxException | ParseException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    @FXML
    private void btnResettaOperazione() {
        try {
            // The form is cleared first and the operation list reloaded after.
            this.resetta();
            this.refreshLista();
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    private void btnEliminaOperazione() {
        try {

            // Nothing happens when no operation is selected. After deleting, the form is cleared
            // and the list reloaded, so no stale row stays shown.
            ColumnTableOperazioniDocumenti idriga = table_operazioni.getSelectionModel().getSelectedItem();
            if (idriga != null) {

                elimina(idriga.getColumn_id());
                this.resetta();
                this.refreshLista();
            }
        } catch (JSONException | IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /*
     * Modifica la riga selezionata portando i dati nelle rispettive caselle di
     * testo
     *
     * seleziona dalla tabella operazioni
     */
    @FXML
    private void btnModificaOperazione() {
        try {

            ColumnTableOperazioniDocumenti idriga = table_operazioni.getSelectionModel().getSelectedItem();
            if (idriga != null) {

                // The form is cleared before the chosen operation is loaded, so data from the
                // previous edit is not mixed in. idRowSelected then keeps the id of the operation
                // being edited.
                this.resetta();

                idRowSelected = idriga.getColumn_id();

                modifica(idRowSelected);

            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    private void btnImport() throws IOException, JSONException {

        Stage st = new Stage();

        ProgressBAr pb = new ProgressBAr();

        // The progress window is given a fresh Stage on each click.
        pb.start(st);

    }

    @FXML
    private void btnImportDBEsterno() throws IOException, JSONException {

        Stage st = new Stage();

        ProgressImportDBEsterno pb = new ProgressImportDBEsterno();

        pb.start(st);

    }

}
