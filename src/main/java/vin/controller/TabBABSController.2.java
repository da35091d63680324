package vin.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;

public class TabBABSController implements Initializable {

    @FXML
    public TextField editText_prodotto3;

    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;

    public boolean flag_modifica = false;

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();

    int idRowSelected = 0;
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;

    /**
     * Recomputes the companion quantity after an edit of the kg or litre column of a pool row,
     * using the product's sian_massa_volumica as the factor. Example: massa 1.2 and 120 kg entered
     * gives 100 L; 100 L entered gives 120 kg.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();
        String tipo = d.getColumn_prodotto();
        String sian = "", categoria = "", um = "", error = "";
        double massa = 0.0;
        // With an empty product code the lookups are skipped, so um stays "" and massa 0.0, and
        // both quantities end up equal to the entered value.
        if (!tipo.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(tipo); //MASSA
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(tipo); //UM
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria); // UM
            massa = 0.0;
            // Any "#ERR" marker in the lookup result leaves massa at 0.0, which turns off the
            // conversion below.
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // If the result holds several records, the last one's sian_massa_volumica wins.
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }

        }
        double qtaKg = 0, qtaL = 0;
        // The edited column is told apart only by its header text: any header containing "kg", in
        // any case, is treated as the kg column, and every other header as litres.
        if (nomeColonna.toLowerCase().contains("kg")) {//inserisce valore kg
            qtaKg = (Double) t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                // The factor is applied only below 99; from 99 up it is ignored and kg and litres
                // are taken as equal. Results are rounded to 3 decimals.
                if (massa < 99) {
                    qtaL = FXMLDocumentController.util.MyMathRound((Double) qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {// related to L
            qtaL = (Double) t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound((Double) qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        // The residual check runs only for a new entry (flag_modifica false) with GESTIONE_VASCHE
        // on and a product measured in litres, or in kg with a positive factor.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (um.toLowerCase().equals("kg") && massa > 0 || um.toLowerCase().equals("l")) {
                    // The limit is residuo times 100, rounded to 3 decimals. Example: residuo 12.5
                    // gives a limit of 1250, compared against the litre quantity.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100.0, 3);
                    if (qtaL <= fr) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        // Going over the limit only shows a toast and returns early, so neither
                        // stored quantity is changed.
                        return;
                    }
                } else {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
                }
            } else {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
            }
        } else {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
        }

        // Only the computed companion is written here; the edited column was already set from the
        // new value just above. Example: entering 120 kg with massa 1.2 writes qtaL = 100.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            // The rounding by RoundUpCeiling happens only when litres were entered, so a typed kg
            // value is never rounded.
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }

    }

    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        // With nothing selected the button does nothing. Any exception from deleting or reloading
        // is swallowed without a message.
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                elimina(id_delete);
                editText_prodotto3.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
            } catch (Exception e) {
            }
        }
    }

    @FXML
    private void btnInfoAction(ActionEvent event) {
        try {
            if (Desktop.isDesktopSupported()) {
                String br = FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                // The PDF path is built as <working dir>/doc/manuale_cert.pdf, using the separator
                // from getPathSO, so it depends on the directory the program was started from.
                String pathToSave = workingDir + br + "doc" + br + "manuale_cert.pdf";
                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    void btnNuovaOperazione(ActionEvent event) {
       
        try {
              editText_prodotto3.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception e) {
        }
    }

    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene((Pane) loader.load());
            List<String> check = FXMLDocumentController.util.checkLayout();
            // Index 1 of the checkLayout result holds the layout name that picks the stylesheet;
            // an unknown name leaves the scene without one.
            String layout = check.get(1).trim();
            if (layout.equals("Layout Default") || check.equals("")) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            } else if (layout.equals("Layout Chiaro")) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
            } else if (layout.equals("Layout Scuro")) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
            }
            stage.setScene(scene);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));

            RicercaStampaOperazioneController controller
                    = (RicercaStampaOperazioneController) loader.getController();

            // Limits the search dialog to "BA" operations, the same code refreshLista uses.
            controller.setOperazione("BA");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String resultJSON = controller.getResult();

            // An empty result just reloads the default list. Otherwise the table shows the
            // returned rows in place of the usual list.
            if (resultJSON.equals("")) {
                refreshLista();
            } else {
                String r = "";
                // Only a result that is exactly "#ERR:" is shown as an error. Any other text is
                // parsed as JSON.
                if (!resultJSON.equals("#ERR:")) {
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"), rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            // A bad record stops the loop after the alert. The rows added before
                            // it stay in lista_operazioni, but the table is not re-bound to them.
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    void btnSalvaMovimento(ActionEvent event) {
        try {
            salva();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                // The product field is locked while a row is being edited and unlocked again by
                // the new-entry and delete actions. The id is read before the reset calls and kept
                // in idRowSelected for the edit.
                editText_prodotto3.setEditable(false);
                clearCampi();
                resetta();
                refreshLista();
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        // The lookup returns a new list, so the table has to be re-bound to it each time. The
        // limit is passed as a negative number.
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("BA", -WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }

   

    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try {
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if (oper != null) {
                // The lists set up here are replaced right below before use.
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();

                // documenti Mexal collegati all'operazione selezionata
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);

                // Reads the documents linked to the selected operation by id_oper; the id comes
                // straight from the table row.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");
                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");
                    }
                    // Each document goes on its own line as "sigla ser/num date". Stripping the
                    // brackets and commas from the list's toString output leaves only those lines.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
                } else {
                    // Here any result containing "#ERR:" counts as a failure, unlike the exact
                    // match used in btnRicercaOperazione.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            }
        } catch (JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

    @FXML
    void btnAggiungi1(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchProdottoPool controller
                    = (SearchProdottoPool) loader.getController();
            HashMap lis = FXMLDocumentController.util.getParameters();
            // This local copy, read from the parameter map, hides the GESTIONE_VASCHE field for
            // the rest of the method. When it is on, the product search gets the ">0" argument.
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            String rt = "";
            if (GESTIONE_VASCHE) {
                rt = ">0";
            }
            // Fixed SQL filter passed to the product search: physical state 0 or 1, and a
            // whitelist of product categories compared after CAST to UNSIGNED.
            controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1 || CAST(a.sian_cod_stato_fisico AS UNSIGNED)=0) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=4 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=12) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=14 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=17) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=31) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=113 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=115) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=125) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=131)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=134)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=42)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=116)) ", rt);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String prodotto = controller.getCodice();
            String descrd = controller.getDesString();
            controller.getAttoCert();
            controller.getAnno();
            Double capacita = controller.getCapacita();
            controller.getID();
            stage.close();

            // An empty code means the dialog was closed without a choice, and nothing is added.
            if (!prodotto.equals("")) {
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto); //MASSA
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto); //UM
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria); // UM
                double massa = 0.0;
                if (!prodotto.equals("")) {
                    if (!sian.contains("#ERR")) {
                        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject obj = ar.getJSONObject(i);
                            massa = obj.getDouble("sian_massa_volumica");
                        }
                    }
                    // Products measured in litres, or in kg with a positive factor, must pick a
                    // tank (vasca). All others are added as a single row with no tank, using the
                    // product's stock in litres.
                    if (um.toLowerCase().equals("l") || um.toLowerCase().equals("kg") && massa > 0) {
                        loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        stage.setScene(new Scene((Pane) loader.load()));
                        SearchVasca controller2
                                = (SearchVasca) loader.getController();
                        if (GESTIONE_VASCHE) {
                            // Single quotes in the product code are doubled so it can sit inside
                            // the SQL string literal. With GESTIONE_VASCHE on, only tanks holding
                            // stock of this product are listed.
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodotto.replace("'", "''") + "' GROUP BY codice_vaso ");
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
                            // Duplicates are detected only by tank code, so the same tank can't be
                            // added twice even for a different product.
                            for (int i = 0; i < lista_1.size(); i++) {
                                if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) {
                                    s++;
                                }
                            }
                            if (s == 0) {
                                // A new tank row starts at 0.0 kg and 0.0 litres, with the flag
                                // true; the no-tank branch below uses false.
                                lista_1.add(new ColumnTablePoolCompleta(idd, prodotto, descrd, codice, descr, giacenza, residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), true, "", "", null, null, "", "", "", 0.0, "", "", "", "", "0.0", "0.0", "", "", "", capacita));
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
                                // If there are several records, the last one's "litri" value is
                                // used as the stock. A bad record only raises an alert and the
                                // loop goes on.
                                giacenza = rec.getDouble("litri");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                        lista_1.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0.0, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), false, "", "", null, null, "", "", "", 0.0, "", "", "", "", "0.0", "0.0", "", "", "", 0.0));

                    }
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

}
