package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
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
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizioneComboBox;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;

/**
 * FXML Controller class
 *
 */
public class TabAPRTController implements Initializable {

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();

    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    @FXML
    private TextField editText_numprot3;

    @FXML
    private DatePicker cmbx_datacert3;

    @FXML
    private ComboBox<CodiceDescrizioneComboBox> cmbx_entecert3;

    @FXML
    public TextField editText_prodotto1;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_1;

    @FXML
    void btnAddScarico1(ActionEvent event) {
        try {
            String prodotto = editText_prodotto1.getText().trim();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Vasca");
            stage.setScene(new Scene((Pane) loader.load()));

            SearchVasca controller = loader.getController();

            HashMap lis = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            if (GESTIONE_VASCHE) {
                controller.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodotto.replace("'", "''") + "' ");
            } else {

                controller.setSearch(" GROUP BY codice_vaso ", "");
            }
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String codiceV = controller.getCodice();
            String descrV = controller.getDescrizione();

            Double capacitaV = controller.getCapacita();
            Double residuoV = controller.getResiduo();
            Double giacenzaV = controller.getGiacenza();
            int idV = controller.getID();

            // CONTROLLO DUPLICATI
            if (!codiceV.equals("")) {
                int s = 0;
                for (int i = 0; i < lista_1.size(); i++) {
                    if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                        s++;
                    }
                }
                if (s == 0) {
                    lista_1.add(new ColumnTablePoolCompleta(idV, prodotto, "", codiceV, descrV,
                            giacenzaV, residuoV,
                            "", "", "", "", null, (double) FXMLDocumentController.util.MyMathRound(0.0, 3),
                            (double) FXMLDocumentController.util.MyMathRound(0.0, 3), true,
                            "", "", null, null,
                            "", "", "", 0.0,
                            "", "", "",
                            "", "", "", "", "",
                            "", capacitaV));
                    table_1.setItems(lista_1);
                } else {
                    FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                }
            }

        } catch (IOException | JSONException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    private TableView<ColumnTablePoolCompleta> table_3;

    @FXML
    void btnAddCarico3(ActionEvent event) {
        try {
            //RECUPERO ID VASCHE PRESENTI IN TABELLA 1 in modo da riceverle in risposta al SEARCH 
            List<Integer> id_vasca = new ArrayList<Integer>();
            for (int i = 0; i < lista_1.size(); i++) {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }

            String num_prot = editText_numprot3.getText().trim();
            String data_ido = "";

            LocalDate enddtpw = cmbx_datacert3.getValue();
            if (enddtpw != null) {
                data_ido = enddtpw.toString();
            }
            String ente_cert = "";
            CodiceDescrizioneComboBox we = cmbx_entecert3.getSelectionModel().getSelectedItem();
            if (we != null) {
                ente_cert = we.getDescrizione();
            }

            String prodotto = editText_prodotto3.getText().trim();
            if (!prodotto.equals("")) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene((Pane) loader.load()));

                SearchVasca controller2 = loader.getController();

                HashMap map = FXMLDocumentController.util.getParameters();
                boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");
                if (GESTIONE_VASCHE) {
                    String src = " WHERE giacenza=0 ";
                    for (int i = 0; i < id_vasca.size(); i++) {
                        src += " OR id=" + id_vasca.get(i) + " ";
                    }
                    controller2.setSearch(src, " WHERE ((residuo>0 AND a.cod_tipo_vino='" + prodotto.replace("'", "''") + "' AND a.data_ido='" + data_ido + "' AND a.ente_cert='" + ente_cert.replace("'", "''") + "' AND a.num_prot_ido='" + num_prot.replace("'", "''") + "' AND a.flg_gruppo=0) OR (residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");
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

                //CONTROLLO DUPLICATI 
                if (!codiceV.equals("")) {
                    int s = 0;

                    for (int i = 0; i < lista_3.size(); i++) {
                        if (lista_3.get(i).getColumn_codiceVasca().equals(codiceV)) {
                            s++;
                        }
                    }
                    if (s == 0) {
                        boolean rer = false;
                        for (int i = 0; i < lista_1.size(); i++) {
                            if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                rer = true;
                            }
                        }
                        if (rer) {
                            for (int i = 0; i < lista_1.size(); i++) {
                                if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                    giacenzaV = giacenzaV - lista_1.get(i).getColumn_qtaL();
                                    double capacita = (FXMLDocumentController.util.MyMathRound((residuoV * 100 + lista_1.get(i).getColumn_qtaL()) / 100, 3));

                                    lista_3.add(new ColumnTablePoolCompleta(idV, prodotto, prodotto, codiceV, descrV,
                                            giacenzaV, capacita,
                                            codiceV, codiceV,
                                            codiceV, codiceV, null, 0.0, 0.0,
                                            true, codiceV,
                                            codiceV, null, null,
                                            prodotto, descrV, prodotto,
                                            0.0, codiceV,
                                            codiceV, codiceV,
                                            codiceV, codiceV, codiceV,
                                            "", "", "", capacitaV));
                                }
                            }
                        } else {
                            lista_3.add(new ColumnTablePoolCompleta(idV, prodotto, prodotto, codiceV, descrV,
                                    giacenzaV, capacitaV,
                                    codiceV, codiceV,
                                    codiceV, codiceV, null, 0.0, 0.0,
                                    true, codiceV,
                                    codiceV, null, null,
                                    prodotto, descrV, prodotto,
                                    0.0, codiceV,
                                    codiceV, codiceV,
                                    codiceV, codiceV, codiceV,
                                    "", "", "", capacitaV));
                        }
                        table_3.setItems(lista_3);

                    } else {
                        FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                    }
                }

            }
        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    public TextField editText_prodotto3;

    @FXML
    public TextField editText_prodottodescr3;

    @FXML
    void btnCrea(ActionEvent event) {
        try {
            String prodotto1 = editText_prodotto1.getText().trim();
            if (!prodotto1.equals("")) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent rootLayout = loader.load();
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
                controller.getAttocert();
                if (!codice.equals("")) {
                    editText_prodotto3.setText(codice);
                    editText_prodottodescr3.setText(controller.getDescrizioneTipoVino());
                    editText_prodotto3.setEditable(false);
                } else {
                    editText_prodotto3.setText("");
                    editText_prodottodescr3.setText("");
                    editText_prodotto3.setEditable(true);
                }

            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    void btnDelete1(ActionEvent event) {
        int idriga = table_1.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_1.remove(idriga);

            table_1.setItems(lista_1);
            table_1.refresh();
        }
    }

    @FXML
    void btnDelete3(ActionEvent event) {
        int idriga = table_3.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_3.remove(idriga);
            table_3.setItems(lista_3);
            table_3.refresh();
        }
    }

    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;

    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try {
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if (oper != null) {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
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

                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            }
        } catch (JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

    boolean GESTIONE_VASCHE = false;

}
