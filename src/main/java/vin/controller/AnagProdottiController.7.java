package vin.controller;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableCodiceDescrizione;
import vin.Class.ColumnTableSearchComponenteMexal;
import vin.Class.ColumnTableTipoVinoAna;
import vin.Class.ColumnTableVarieta;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class AnagProdottiController implements Initializable {

    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    static ToastFXMessages toast = new ToastFXMessages();
    Utility util;

    String data_select = "";
    List<String> strSQL;
    List<String> tipoSQL;
    List<Boolean> lastID;

    boolean flag_modifica = false;
    int id_damodif = 0;

    ObservableList<CodiceDescrizione> lista_paeseprov = null;

    ObservableList<ColumnTableSearchComponenteMexal> lista_table_search_art_mexal = null;

    ObservableList<ColumnTableCodiceDescrizione> lista_table_menzioni = null;
    ObservableList<ColumnTableCodiceDescrizione> lista_table_praticheenologiche = null;
    public static ObservableList<ColumnTableVarieta> lista_table_varieta = null;

    ObservableList<ColumnTableCodiceDescrizione> lista_table_paeseprovenienza = null;

    @FXML
    ComboBox cmbx_catprod_tipovino;
    @FXML
    ComboBox cmbx_codstatfis_tipovino;
    @FXML
    ComboBox cmbx_classificazione_tipovino;
    @FXML
    ComboBox cmbx_attocert_tipovino;

    @FXML
    ComboBox cmbx_colore_tipovino;
    @FXML
    ComboBox cmbx_biologico_tipovino;
    @FXML
    ComboBox cmbx_codebacchus_tipovino;
    @FXML
    ComboBox cmbx_provenienza_tipovino;
    @FXML
    ComboBox cmbx_codzonavit_tipovino;

    @FXML
    ComboBox cmbx_codsottozona_tipovino;
    @FXML
    TextField editText_descr_tipovino;
    @FXML
    TextField editText_codice_tipovino;
    @FXML
    TextField editText_annata;

    @FXML
    ComboBox cmbx_origineuve_tipovino;
    @FXML
    ComboBox editText_codicevigna_tipovino;
    @FXML
    TextField editText_massavol_tipovino;
    @FXML
    TextField editText_annataperc_tipovino;
    @FXML
    TextField editText_volnom_tipovino;

    @FXML
    TableView<ColumnTableTipoVinoAna> table_tipo_vino_ana;
    @FXML
    TableView<ColumnTableSearchComponenteMexal> table_ricerca_art_mexal;
    @FXML
    TableView<ColumnTableCodiceDescrizione> table_menzioni;
    @FXML
    TableView<ColumnTableCodiceDescrizione> table_praticheenologiche;
    @FXML
    TableView<ColumnTableVarieta> table_varieta;
    @FXML
    TableView<ColumnTableCodiceDescrizione> table_paeseprovenienza;

    @FXML
    TextField editText_codice_partita_gg_tipovino;

    @FXML
    TextField editText_coddopigp;

    @FXML
    private void btnAddArticoloMexal(javafx.event.ActionEvent event) throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchArticoloMexal.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Articoli");
        stage.setScene(new Scene((Pane) loader.load()));
        SearchArticoloMexalController controller = loader.getController();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait();
        stage.setResizable(false);
        String codice = controller.getCodice();
        String descr = controller.getDesString();
        String iva = controller.getIva();
        String um = controller.getUm();
        String cod_alt = controller.getCodAlt();
        if (!codice.equals("")) {
            for (int i = 0; i < lista_table_search_art_mexal.size(); i++) {
                if (lista_table_search_art_mexal.get(i).getColumn_codice().trim().equals(codice.trim())) {
                    toast.startToast("Articolo già presente in tabella.", "ERRORE", "ERRORE");
                    return;
                }
            }
            CodiceDescrizione obs = (CodiceDescrizione) cmbx_codstatfis_tipovino.getSelectionModel().getSelectedItem();
            String stato_fisico = "";
            if (obs != null) {
                stato_fisico = obs.getCodice();
            }
            if (!stato_fisico.equals("2") && lista_table_search_art_mexal.size() > 0) {
                toast.startToast("Prodotto non confezionato: impossibile collegare più di un articolo Mexal", "ERRORE", "ERRORE");
                return;
            }
            lista_table_search_art_mexal.add(new ColumnTableSearchComponenteMexal(descr, codice, iva, um, cod_alt, "1"));
            table_ricerca_art_mexal.setItems(lista_table_search_art_mexal);
        }
        stage.close();
    }

    @FXML
    private void btnDeleteArticoloMexal(javafx.event.ActionEvent event) throws IOException {
        int id_remove = table_ricerca_art_mexal.getSelectionModel().getSelectedIndex();
        if (id_remove != -1) {
            lista_table_search_art_mexal.remove(id_remove);
            table_ricerca_art_mexal.setItems(lista_table_search_art_mexal);
        }
    }

    @FXML
    private void btnDuplicaTipoVino(javafx.event.ActionEvent event) throws IOException {
        String[] aarrayMenzioni;
        String[] aarrayPaeseProvenienza;
        String[] aarrayPraticheEno;
        String[] aarrayVarieta;
        String[] aarrayPercVarieta;
        String jsonRequest;
        int id_remove = table_tipo_vino_ana.getSelectionModel().getSelectedIndex();
        if (id_remove != -1) {
            try {
                clearCampi();
                flag_modifica = false;
                ColumnTableTipoVinoAna lst = table_tipo_vino_ana.getSelectionModel().getSelectedItem();
                this.tipoSQL = new ArrayList();
                this.strSQL = new ArrayList();
                this.lastID = new ArrayList();
                this.lastID.add(false);
                this.tipoSQL.add("select");
                this.strSQL.add("SELECT * FROM gen_tipo_vino_ana WHERE id=" + lst.getColumn_id() + " AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                jsonRequest = util.makeStringJsonDB("ON", this.tipoSQL, this.strSQL, null, null, this.lastID, null);
                this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
                if (!this.data_select.contains("#ERR:")) {
                    JSONArray arrayJson = this.jsonUtil.strJsonToJSONArray(this.data_select);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        this.id_damodif = rec.getInt("id");
                        this.editText_annata.setText(rec.getString("sian_annata"));
                        this.editText_annataperc_tipovino.setText(rec.getDouble("sian_annata_percentuale") + "");
                        this.editText_massavol_tipovino.setText(rec.getDouble("sian_massa_volumica") + "");
                        String giorni = rec.getString("sian_cod_partita_gg_inv");
                        this.editText_codice_partita_gg_tipovino.setText(giorni);
                        this.editText_volnom_tipovino.setText(rec.getDouble("sian_volume_nominale") + "");
                        this.editText_codice_tipovino.setText(rec.getString("codice"));
                        this.editText_descr_tipovino.setText(rec.getString("descrizione"));
                        this.editText_coddopigp.setText(rec.getString("sian_codice_dop_igp"));
                        if (rec.getString("sian_origine_uve").equals("")) {
                            this.cmbx_origineuve_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_origineuve_tipovino.getSelectionModel().select(rec.getString("sian_origine_uve"));
                        }
                        if (rec.getString("sian_atto_certificato").equals("")) {
                            this.cmbx_attocert_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_attocert_tipovino.getSelectionModel().select(rec.getString("sian_atto_certificato"));
                        }
                        if (rec.getString("sian_cod_vigna").equals("")) {
                            this.editText_codicevigna_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.editText_codicevigna_tipovino.getSelectionModel().select(rec.getString("sian_cod_vigna"));
                        }
                        if (rec.getString("sian_biologico").equals("")) {
                            this.cmbx_biologico_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_biologico_tipovino.getSelectionModel().select(rec.getString("sian_biologico"));
                        }
                        if (rec.getString("sian_cat_prodotto").equals("")) {
                            this.cmbx_catprod_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_catprod_tipovino.getSelectionModel().select(rec.getString("sian_cat_prodotto"));
                        }
                        if (rec.getString("sian_classificazione").equals("")) {
                            this.cmbx_classificazione_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_classificazione_tipovino.getSelectionModel().select(rec.getString("sian_classificazione"));
                        }
                        if (rec.getString("sian_cod_ebac").equals("")) {
                            this.cmbx_codebacchus_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_codebacchus_tipovino.getSelectionModel().select(rec.getString("sian_cod_ebac"));
                        }
                        if (rec.getString("sian_cod_sottozona").equals("")) {
                            this.cmbx_codsottozona_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_codsottozona_tipovino.getSelectionModel().select(rec.getString("sian_cod_sottozona"));
                        }
                        if (rec.getString("sian_cod_stato_fisico").equals("")) {
                            this.cmbx_codstatfis_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_codstatfis_tipovino.getSelectionModel().select(rec.getString("sian_cod_stato_fisico"));
                        }
                        if (rec.getString("sian_cod_zona_viticola").equals("")) {
                            this.cmbx_codzonavit_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_codzonavit_tipovino.getSelectionModel().select(rec.getString("sian_cod_zona_viticola"));
                        }
                        if (rec.getString("sian_colore").equals("")) {
                            this.cmbx_colore_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_colore_tipovino.getSelectionModel().select(rec.getString("sian_colore"));
                        }
                        if (rec.getString("sian_paese").equals("")) {
                            this.cmbx_provenienza_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_provenienza_tipovino.getSelectionModel().select(rec.getString("sian_paese"));
                        }
                        if (rec.getString("sian_menzioni").equals("")) {
                            this.lista_table_menzioni.clear();
                            this.table_menzioni.setItems(this.lista_table_menzioni);
                        } else {
                            this.lista_table_menzioni.clear();
                            if (rec.getString("sian_menzioni").contains("|")) {
                                aarrayMenzioni = rec.getString("sian_menzioni").split("\\|");
                            } else {
                                aarrayMenzioni = new String[1];
                                aarrayMenzioni[0] = rec.getString("sian_menzioni");
                            }
                            for (int p = 0; p < aarrayMenzioni.length; p++) {
                                this.tipoSQL = new ArrayList();
                                this.strSQL = new ArrayList();
                                this.lastID = new ArrayList();
                                this.lastID.add(false);
                                this.strSQL.add("SELECT * FROM sian_t_menzione_tradizionale WHERE codice='" + aarrayMenzioni[p] + "'");
                                this.tipoSQL.add("select");
                                jsonRequest = util.makeStringJsonDB("OFF", this.tipoSQL, this.strSQL, null, null, this.lastID, null);
                                this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
                                if (!this.data_select.contains("#ERR:")) {
                                    arrayJson = this.jsonUtil.strJsonToJSONArray(this.data_select);
                                    for (int j = 0; j < arrayJson.length(); j++) {
                                        try {
                                            JSONObject recp = arrayJson.getJSONObject(j);
                                            this.lista_table_menzioni.add(new ColumnTableCodiceDescrizione(0, recp.getString("codice"), recp.getString("descrizione")));
                                        } catch (JSONException ex) {
                                            this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                        }
                                    }
                                } else {
                                    this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                                }
                            }
                            this.table_menzioni.setItems(this.lista_table_menzioni);
                        }
                        if (rec.getString("sian_paese_provenienza").equals("")) {
                            this.lista_paeseprov.clear();
                            this.table_paeseprovenienza.setItems(this.lista_table_paeseprovenienza);
                        } else {
                            this.lista_paeseprov.clear();
                            if (rec.getString("sian_paese_provenienza").contains("|")) {
                                aarrayPaeseProvenienza = rec.getString("sian_paese_provenienza").split("\\|");
                            } else {
                                aarrayPaeseProvenienza = new String[1];
                                aarrayPaeseProvenienza[0] = rec.getString("sian_paese_provenienza");
                            }
                            for (int l = 0; l < aarrayPaeseProvenienza.length; l++) {
                                this.tipoSQL = new ArrayList();
                                this.strSQL = new ArrayList();
                                this.lastID = new ArrayList();
                                this.lastID.add(false);
                                this.strSQL.add("SELECT * FROM sian_t_paesiiso WHERE iso3166_1_numeric='" + aarrayPaeseProvenienza[l] + "'");
                                this.tipoSQL.add("select");
                                jsonRequest = util.makeStringJsonDB("OFF", this.tipoSQL, this.strSQL, null, null, this.lastID, null);
                                this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
                                if (!this.data_select.contains("#ERR:")) {
                                    arrayJson = this.jsonUtil.strJsonToJSONArray(this.data_select);
                                    for (int j = 0; j < arrayJson.length(); j++) {
                                        try {
                                            JSONObject recd = arrayJson.getJSONObject(j);
                                            this.lista_table_paeseprovenienza.add(new ColumnTableCodiceDescrizione(0, recd.getString("iso3166_1_numeric"), recd.getString("name")));
                                        } catch (JSONException ex) {
                                            this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                        }
                                    }
                                } else {
                                    this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                                }
                            }
                            this.table_paeseprovenienza.setItems(this.lista_table_paeseprovenienza);
                        }
                        if (rec.getString("sian_pratiche_eno").equals("")) {
                            this.lista_table_praticheenologiche.clear();
                            this.table_praticheenologiche.setItems(this.lista_table_praticheenologiche);
                        } else {
                            this.lista_table_praticheenologiche.clear();
                            if (rec.getString("sian_pratiche_eno").contains("|")) {
                                aarrayPraticheEno = rec.getString("sian_pratiche_eno").split("\\|");
                            } else {
                                aarrayPraticheEno = new String[1];
                                aarrayPraticheEno[0] = rec.getString("sian_pratiche_eno");
                            }
                            for (int k = 0; k < aarrayPraticheEno.length; k++) {
                                this.tipoSQL = new ArrayList();
                                this.strSQL = new ArrayList();
                                this.lastID = new ArrayList();
                                this.lastID.add(false);
                                this.strSQL.add("SELECT * FROM sian_t_pratiche_enologiche WHERE codice='" + aarrayPraticheEno[k] + "'");
                                this.tipoSQL.add("select");
                                jsonRequest = util.makeStringJsonDB("OFF", this.tipoSQL, this.strSQL, null, null, this.lastID, null);
                                this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
                                if (!this.data_select.contains("#ERR:")) {
                                    arrayJson = this.jsonUtil.strJsonToJSONArray(this.data_select);
                                    for (int j = 0; j < arrayJson.length(); j++) {
                                        try {
                                            JSONObject rece = arrayJson.getJSONObject(j);
                                            this.lista_table_praticheenologiche.add(new ColumnTableCodiceDescrizione(0, rece.getString("codice"), rece.getString("descrizione")));
                                        } catch (JSONException ex) {
                                            this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                        }
                                    }
                                } else {
                                    this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                                }
                            }
                            this.table_praticheenologiche.setItems(this.lista_table_praticheenologiche);
                        }
                        if (rec.getString("sian_varieta").equals("")) {
                            this.lista_table_varieta.clear();
                            this.table_varieta.setItems(this.lista_table_varieta);
                        } else {
                            this.lista_table_varieta.clear();
                            if (rec.getString("sian_perc_varieta").contains("|")) {
                                aarrayPercVarieta = rec.getString("sian_perc_varieta").split("\\|");
                            } else {
                                aarrayPercVarieta = new String[1];
                                aarrayPercVarieta[0] = rec.getString("sian_perc_varieta");
                            }
                            if (rec.getString("sian_varieta").contains("|")) {
                                aarrayVarieta = rec.getString("sian_varieta").split("\\|");
                            } else {
                                aarrayVarieta = new String[1];
                                aarrayVarieta[0] = rec.getString("sian_varieta");
                            }
                            for (int d = 0; d < aarrayVarieta.length; d++) {
                                this.tipoSQL = new ArrayList();
                                this.strSQL = new ArrayList();
                                this.lastID = new ArrayList();
                                this.lastID.add(false);
                                this.strSQL.add("SELECT * FROM sian_t_varieta WHERE codice='" + aarrayVarieta[d] + "'");
                                this.tipoSQL.add("select");
                                jsonRequest = util.makeStringJsonDB("OFF", this.tipoSQL, this.strSQL, null, null, this.lastID, null);
                                this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
                                if (!this.data_select.contains("#ERR:")) {
                                    arrayJson = this.jsonUtil.strJsonToJSONArray(this.data_select);
                                    for (int j = 0; j < arrayJson.length(); j++) {
                                        try {
                                            JSONObject recf = arrayJson.getJSONObject(j);
                                            this.lista_table_varieta.add(new ColumnTableVarieta(recf.getString("codice"), recf.getString("descrizione"), Double.parseDouble(aarrayPercVarieta[d].replace(",", "."))));
                                        } catch (JSONException ex) {
                                            this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                        }
                                    }
                                } else {
                                    this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                                }
                            }
                            this.table_varieta.setItems(this.lista_table_varieta);
                        }
                    }
                } else {
                    this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                }
            } catch (JSONException ex) {
                this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            }
        }
    }

    @FXML
    private void btnNuovoTipoVino(javafx.event.ActionEvent event) throws IOException {
        clearCampi();
        this.flag_modifica = false;
        setAnagDefault();
    }

    @FXML
    private void btnModificaTipoVino(javafx.event.ActionEvent event) throws IOException {
        modificaTipoVino();
    }
}
