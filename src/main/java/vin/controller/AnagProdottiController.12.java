package vin.controller;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTableCodiceDescrizione;
import vin.Class.ColumnTableSearchComponenteMexal;
import vin.Class.ColumnTableTipoVinoAna;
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
    String strJson = "";
    boolean flag_modifica = false;
    int id_damodif = 0;
    //**** LISTE TABELLE
    ObservableList<ColumnTableSearchComponenteMexal> lista_table_search_art_mexal = null;
    ObservableList<ColumnTableCodiceDescrizione> lista_table_menzioni = null;
    ObservableList<ColumnTableCodiceDescrizione> lista_table_praticheenologiche = null;

    //*** CAMPI MAIN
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

    //***ELENCO PRODOTTI
    @FXML
    TableView<ColumnTableTipoVinoAna> table_tipo_vino_ana;

    //*** ARTICOL MEXAL
    @FXML
    TableView<ColumnTableSearchComponenteMexal> table_ricerca_art_mexal;

    @FXML
    TableView<ColumnTableCodiceDescrizione> table_menzioni;

    @FXML
    TableView<ColumnTableCodiceDescrizione> table_praticheenologiche;

    @FXML
    TextField editText_codice_partita_gg_tipovino;

    @FXML
    TextField editText_coddopigp;
    //*** BOTTONI
    @FXML
    Button btn_elimina;
    @FXML
    Button btn_modifica;
    @FXML
    Button btn_resetta;
    @FXML
    Button btnRicerca;
    @FXML
    Button btn_duplica;
    @FXML
    Button btnImport;
    @FXML
    Button btnExport;
    @FXML
    Button btnAddMenzioni;

    Boolean flag_creatipovino = false;

    String statoFisicoTipoVino = "";
    String volume_nomTipoVino = "";

    String[] listaArtcioloMexal = new String[5];

    public void setTipoVinoCreaImbo(String cod_tipovino) {

        try {
            btnExport.setDisable(true);
            btnImport.setDisable(true);
            this.flag_creatipovino = true;
            btn_duplica.setDisable(true);
            btn_elimina.setDisable(true);
            btn_modifica.setDisable(true);
            btn_resetta.setDisable(true);
            btnRicerca.setDisable(true);
            table_tipo_vino_ana.setDisable(true);
            flag_modifica = false;
            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            tipoSQL.add("select");
            strSQL.add("SELECT * FROM gen_tipo_vino_ana WHERE codice='" + cod_tipovino + "' "
                    + "AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                    + "AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' "
                    + "AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                    + " ");
            String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                //LETTURA RECORDSET JSONARRAY DATI
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_damodif = rec.getInt("id");
                    editText_annata.setText(rec.getString("sian_annata"));
                    editText_annataperc_tipovino.setText(rec.getDouble("sian_annata_percentuale") + "");
                    editText_massavol_tipovino.setText(rec.getDouble("sian_massa_volumica") + "");
                    String giorni = rec.getString("sian_cod_partita_gg_inv");
                    editText_codice_partita_gg_tipovino.setText(giorni);
                    editText_volnom_tipovino.setText(rec.getDouble("sian_volume_nominale") + "");
                    editText_codice_tipovino.setText(rec.getString("codice"));
                    editText_descr_tipovino.setText(rec.getString("descrizione"));
                    editText_coddopigp.setText(rec.getString("sian_codice_dop_igp"));

                    if (rec.getString("sian_origine_uve").equals("")) {
                        cmbx_origineuve_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_origineuve_tipovino.getSelectionModel().select(rec.getString("sian_origine_uve"));
                    }

                    if (rec.getString("sian_cod_vigna").equals("")) {
                        editText_codicevigna_tipovino.getSelectionModel().selectFirst();
                    } else {
                        editText_codicevigna_tipovino.getSelectionModel().select(rec.getString("sian_cod_vigna"));
                    }

                    if (rec.getString("sian_atto_certificato").equals("")) {
                        cmbx_attocert_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_attocert_tipovino.getSelectionModel().select(rec.getString("sian_atto_certificato"));
                    }
                    if (rec.getString("sian_biologico").equals("")) {
                        cmbx_biologico_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_biologico_tipovino.getSelectionModel().select(rec.getString("sian_biologico"));
                    }
                    if (rec.getString("sian_cat_prodotto").equals("")) {
                        cmbx_catprod_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_catprod_tipovino.getSelectionModel().select(rec.getString("sian_cat_prodotto"));
                    }
                    if (rec.getString("sian_classificazione").equals("")) {
                        cmbx_classificazione_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_classificazione_tipovino.getSelectionModel().select(rec.getString("sian_classificazione"));
                    }
                    if (rec.getString("sian_cod_ebac").equals("")) {
                        cmbx_codebacchus_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_codebacchus_tipovino.getSelectionModel().select(rec.getString("sian_cod_ebac"));
                    }
                    if (rec.getString("sian_cod_sottozona").equals("")) {
                        cmbx_codsottozona_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_codsottozona_tipovino.getSelectionModel().select(rec.getString("sian_cod_sottozona"));
                    }
                    if (rec.getString("sian_cod_stato_fisico").equals("")) {
                        cmbx_codstatfis_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_codstatfis_tipovino.getSelectionModel().select(rec.getString("sian_cod_stato_fisico"));
                    }
                    if (rec.getString("sian_cod_zona_viticola").equals("")) {
                        cmbx_codzonavit_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_codzonavit_tipovino.getSelectionModel().select(rec.getString("sian_cod_zona_viticola"));
                    }
                    if (rec.getString("sian_colore").equals("")) {
                        cmbx_colore_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_colore_tipovino.getSelectionModel().select(rec.getString("sian_colore"));
                    }
                    if (rec.getString("sian_paese").equals("")) {
                        cmbx_provenienza_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_provenienza_tipovino.getSelectionModel().select(rec.getString("sian_paese"));
                    }

                }

            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    public String getStatoFisico() {
        return statoFisicoTipoVino;
    }

    public String getVolumeNominale() {
        return volume_nomTipoVino;
    }

    @FXML
    void btnPreCancella(ActionEvent event) {

        int id_remove = table_tipo_vino_ana.getSelectionModel().getSelectedIndex();

        ColumnTableTipoVinoAna obs = table_tipo_vino_ana.getSelectionModel().getSelectedItem();
        //** VERIFICA SELEZIONE DELLA TABELLA
        if (id_remove != -1) {
            try {
                int count = 0;
                tipoSQL = new ArrayList<>();
                strSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                TextInputDialog dialog = new TextInputDialog("");
                dialog.setTitle("SICUREZZA");
                dialog.setHeaderText("Confermare pre-cancellazione Prodotto.\nConfermi la pre-cancellazione del Prodotto ?");
                dialog.setContentText("Password (PROCEDI):");
                Optional<String> result = dialog.showAndWait();
                if (result.isPresent()) {
                    if (!result.get().trim().equals("PROCEDI")) {
                        return;
                    }
                } else {
                    return;
                }
                ColumnTableTipoVinoAna lst = table_tipo_vino_ana.getSelectionModel().getSelectedItem();
                tipoSQL = new ArrayList<>();
                strSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                //PRECANCELLAZIONE TIPOVINO
                tipoSQL.add("update");
                strSQL.add("UPDATE gen_tipo_vino_ana SET cancellato=1  WHERE id=" + lst.getColumn_id());
                lastID.add(false);

                //PRECANCELLAZIONE ARTICOLI MEXAL
                tipoSQL.add("select");
                strSQL.add("SELECT * FROM gen_tipo_vino_ana_mx "
                        + "WHERE id_tipo_vino_ana=" + lst.getColumn_id() + " "
                        + "AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                        + "AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                lastID.add(false);

                strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        String codice_mx = obj.getString("codice");
                        TextInputDialog dialog2 = new TextInputDialog("");
                        dialog2.setTitle("SICUREZZA");
                        dialog2.setHeaderText("Confermare pre-cancellazione del Prodotto Mexal " + codice_mx + " .\nConfermi la pre-cancellazione del Prodotto ?");
                        dialog2.setContentText("Password (PROCEDI):");
                        Optional<String> result2 = dialog2.showAndWait();
                        if (result2.isPresent()) {
                            if (result2.get().trim().equals("PROCEDI")) {
                                //PRECANCELLO ARTICOLO MEXAL
                                data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "DeletePreAnaArticolo#@" + codice_mx + "#@" + FXMLDocumentController.GLOBAL_AZIENDA + "#@" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "#@S");
                                if (data_select.contains("#ERR:")) {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                    return;
                                }
                            }
                        }
                    }
                    refreshLista();
                    toast.startToast("Operazione completata.", "SUCCESSO", "Prodotto");
                    clearCampi();
                    flag_modifica = false;
                } else {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }

            } catch (JSONException ex) {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            }

        }
    }

    @FXML
    private void btnCreaArticoloMexal() throws IOException {
        String codice = editText_codice_tipovino.getText().trim();
        String descrizione = editText_descr_tipovino.getText().trim();

        if (!codice.equals("") && !descrizione.equals("")) {

            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/FinestraArticoloMexal.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Nuovo Articolo Mexal");
            stage.setScene(new Scene(loader.<Pane>load()));

            FinestraArticoloMexalController controller
                    = loader.<FinestraArticoloMexalController>getController();
            controller.setCodice(codice);
            controller.setDescrizione(descrizione);

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            codice = controller.retCodice();
            descrizione = controller.retDescrizione();
            String iva = controller.retIVA();
            String um = controller.retUM();
            String codAlt = controller.retcodAlternativo();
            if (!codice.equals("")) {
                listaArtcioloMexal[0] = codice;
                listaArtcioloMexal[1] = descrizione;
                listaArtcioloMexal[2] = iva;
                listaArtcioloMexal[3] = um;
                listaArtcioloMexal[4] = codAlt;

                lista_table_search_art_mexal.add(new ColumnTableSearchComponenteMexal(descrizione, codice, iva, um, codAlt, "0"));
                table_ricerca_art_mexal.setItems(lista_table_search_art_mexal);
            }
        }

    }

    @FXML
    private void btnAddMenzioni() throws IOException, JSONException {
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout;
        rootLayout = (Parent) loader.load();
        Scene scene = new Scene(rootLayout);
        Stage stage = new Stage();
        List<String> check = util.checkLayout();
        String flag_layout = check.get(1);
        if (!flag_layout.equals("Layout Default") && !check.equals("")) {
            if (flag_layout.equals("Layout Chiaro")) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
            } else if (flag_layout.equals("Layout Scuro")) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
            }
        } else {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
        }
        stage.setTitle("Menzioni");
        stage.setScene(scene);
        SearchTableCodiceDescrizioneController controller
                = loader.<SearchTableCodiceDescrizioneController>getController();
        controller.setTable("sian_t_menzione_tradizionale");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        stage.showAndWait();
        String codice = controller.getCodice();
        String descr = controller.getDescrizione();

        if (!codice.equals("")) {

            for (int i = 0; i < lista_table_menzioni.size(); i++) {
                if (codice.equals(lista_table_menzioni.get(i).getColumn_codice())) {
                    toast.startToast("Menzione gi\u00e0 presente.", "ERRORE", "ERRORE");
                    return;
                }
            }

            lista_table_menzioni.add(new ColumnTableCodiceDescrizione(0, codice, descr));
            table_menzioni.setItems(lista_table_menzioni);
        }
    }

    @FXML
    private void btnEliminaMenzioni() {
        int id_remove = table_menzioni.getSelectionModel().getSelectedIndex();
        if (id_remove != -1) {
            lista_table_menzioni.remove(id_remove);
            table_menzioni.setItems(lista_table_menzioni);
        }
    }

    @FXML
    private void btnAddPraticheEnologiche() throws IOException, JSONException {
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout;
        rootLayout = (Parent) loader.load();
        Scene scene = new Scene(rootLayout);
        Stage stage = new Stage();
        List<String> check = util.checkLayout();
        String flag_layout = check.get(1);
        if (!flag_layout.equals("Layout Default") && !check.equals("")) {
            if (flag_layout.equals("Layout Chiaro")) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
            } else if (flag_layout.equals("Layout Scuro")) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
            }
        } else {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
        }
        stage.setTitle("Pratiche Enologiche");
        stage.setScene(scene);
        SearchTableCodiceDescrizioneController controller
                = loader.<SearchTableCodiceDescrizioneController>getController();
        controller.setTable("sian_t_pratiche_enologiche");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        stage.showAndWait();
        String codice = controller.getCodice();
        String descr = controller.getDescrizione();

        if (!codice.equals("")) {
            for (int i = 0; i < lista_table_praticheenologiche.size(); i++) {
                if (codice.equals(lista_table_praticheenologiche.get(i).getColumn_codice())) {
                    toast.startToast("Pratica Enologica gi\u00e0 presente.", "ERRORE", "ERRORE");
                    return;
                }
            }
            lista_table_praticheenologiche.add(new ColumnTableCodiceDescrizione(0, codice, descr));
            table_praticheenologiche.setItems(lista_table_praticheenologiche);
        }
    }

    @FXML
    private void btnEliminaPraticheEnologiche() {
        int id_remove = table_praticheenologiche.getSelectionModel().getSelectedIndex();
        if (id_remove != -1) {
            lista_table_praticheenologiche.remove(id_remove);
            table_praticheenologiche.setItems(lista_table_praticheenologiche);
        }
    }

}
