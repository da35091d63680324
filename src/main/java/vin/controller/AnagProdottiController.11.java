package vin.controller;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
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
    Utility util;
    //declatrarione controller JSON
    String data_select = "";
    List<String> strSQL;
    List<String> tipoSQL;
    List<Boolean> lastID;
    boolean flag_modifica = false; // flag di controllo modifica 
    int id_damodif = 0;
    //dichiarazione varibli tabelle
    ObservableList<ColumnTableSearchComponenteMexal> lista_table_search_art_mexal = null;
    ObservableList<ColumnTableCodiceDescrizione> lista_table_menzioni = null;
    ObservableList<ColumnTableCodiceDescrizione> lista_table_praticheenologiche = null;
    public static ObservableList<ColumnTableVarieta> lista_table_varieta = null;
    ObservableList<ColumnTableCodiceDescrizione> lista_table_paeseprovenienza = null;
    //dichirazioni ComboBox
    @FXML
    ComboBox cmbx_catprod_tipovino, cmbx_codstatfis_tipovino, cmbx_classificazione_tipovino, cmbx_attocert_tipovino;
    @FXML
    ComboBox cmbx_colore_tipovino, cmbx_biologico_tipovino, cmbx_codebacchus_tipovino, cmbx_provenienza_tipovino;
    @FXML
    ComboBox cmbx_codzonavit_tipovino, cmbx_codsottozona_tipovino;
    //dichiarazioni TextField
    @FXML
    TextField editText_descr_tipovino, editText_codice_tipovino, editText_annata;
    @FXML
    ComboBox cmbx_origineuve_tipovino, editText_codicevigna_tipovino;
    @FXML
    TextField editText_massavol_tipovino;
    @FXML
    TextField editText_annataperc_tipovino, editText_volnom_tipovino;

    @FXML
    TableView<ColumnTableTipoVinoAna> table_tipo_vino_ana;

    @FXML
    TextField editText_codice_partita_gg_tipovino;
    @FXML
    TextField editText_percvinacce, editText_percraspi, editText_coddopigp;

    @FXML
    Button btn_elimina, btn_modifica, btn_resetta, btnRicerca, btn_duplica, btnImport, btnExport;
    
    Boolean flag_creatipovino = false;

    private Stage myPrimaryStage;
    String codiceTipoVino = "";
    String categoria = "";
    String descizioneTipoVino = "";

    String listaArtcioloMexal[] = new String[5];
    String attocert = "";

    public String choiceInputDialog(String title, String headerText, String contentText, List choices) {
        final ChoiceDialog<String> choice = new javafx.scene.control.ChoiceDialog<>(null, choices);
        choice.setResultConverter(button -> choiceResult(choice, button));
        choice.setTitle(title);
        choice.setHeaderText(headerText);
        choice.setContentText(contentText);
        Optional<String> result = choice.showAndWait();
        if (result.isPresent()) {
            return choice.getSelectedItem();
        } else {
            return "";
        }
    }

    private static String choiceResult(final ChoiceDialog<String> choice, final ButtonType button) {
        return choice.getSelectedItem();
    }

    private static String escapeSqlLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private String getCodiceSIAN(String prodotto) throws JSONException {

        String res = "";
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        String rew = "SELECT codice_sian from sian_comparatore AS a LEFT JOIN gen_tipo_vino_ana AS b ON a.id_prodotto=b.id  WHERE "
                + "b.codice='" + escapeSqlLiteral(String.valueOf(prodotto)) + "' AND b.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND b.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND b.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND b.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' "
                + "GROUP BY a.codice_sian";
        strSQL.add(rew);
        String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        JSONArray ar = jsonUtil.strJsonToJSONArray(data_select);
        for (int i = 0; i < ar.length(); i++) {//per ogni struttura

            JSONObject obj = ar.getJSONObject(i);
            res = obj.getString("codice_sian");
        }
        return res;
    }

    private List<String> controlloProdottoCollegatoAlSIAN(String prodotto) throws JSONException {
        List<String> res = new ArrayList<>();
        String ret = "";
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        String rew = "SELECT b.codice FROM sian_comparatore AS a LEFT JOIN gen_tipo_vino_ana AS b ON a.id_prodotto=b.id WHERE a.codice_sian =(SELECT codice_sian FROM sian_comparatore WHERE "
                + "id_prodotto=(SELECT id FROM gen_tipo_vino_ana WHERE codice='" + escapeSqlLiteral(String.valueOf(prodotto)) + "' AND "
                + "azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                + " "
                + "))"
                + " AND b.codice<>'" + escapeSqlLiteral(String.valueOf(prodotto)) + "' ";
        strSQL.add(rew);
        String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        JSONArray ar = jsonUtil.strJsonToJSONArray(data_select);
        for (int i = 0; i < ar.length(); i++) {//per ogni struttura

            JSONObject obj = ar.getJSONObject(i);
            res.add(obj.getString("codice"));
        }
        return res;
    }

    private String controlloAnagraficaArticoloMexalEsiste(String art_mx, int id_prod) throws JSONException {
        String ret = "";
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        String rew = "SELECT a.id FROM gen_tipo_vino_ana_mx AS a WHERE a.codice='" + escapeSqlLiteral(art_mx) + "' "
                + "AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";

        if (id_prod > 0) {//controllo anche id_tipo_vino_ana
            rew += "AND a.id_tipo_vino_ana<>" + id_prod;
        }
        strSQL.add(rew);
        String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

        return data_select;
    }

    private void clearCampi() {

        listaArtcioloMexal = new String[5];

        editText_codice_tipovino.setEditable(true);

        editText_codice_tipovino.setDisable(false);
        lista_table_search_art_mexal.clear();//svuoto tab articoli mexal collegati
        editText_percraspi.setText("");
        editText_percvinacce.setText("");
        editText_annata.setText("");
        editText_annataperc_tipovino.setText("");
        editText_codice_tipovino.setText("");
        editText_coddopigp.setText("");
        editText_codicevigna_tipovino.getSelectionModel().selectFirst();
        editText_descr_tipovino.setText("");
        editText_massavol_tipovino.setText("");
        editText_volnom_tipovino.setText("");
        //riinit combox
        cmbx_attocert_tipovino.getSelectionModel().selectFirst();
        cmbx_biologico_tipovino.getSelectionModel().selectFirst();
        cmbx_catprod_tipovino.getSelectionModel().selectFirst();
        cmbx_origineuve_tipovino.getSelectionModel().selectFirst();
        cmbx_classificazione_tipovino.getSelectionModel().selectFirst();
        cmbx_codebacchus_tipovino.getSelectionModel().selectFirst();
        cmbx_codsottozona_tipovino.getSelectionModel().selectFirst();
        cmbx_codstatfis_tipovino.getSelectionModel().selectFirst();
        cmbx_codzonavit_tipovino.getSelectionModel().selectFirst();
        cmbx_colore_tipovino.getSelectionModel().selectFirst();
        editText_codice_partita_gg_tipovino.setText("");
        cmbx_provenienza_tipovino.getSelectionModel().selectFirst();
        lista_table_menzioni.clear();
        lista_table_paeseprovenienza.clear();
        lista_table_praticheenologiche.clear();
        lista_table_varieta.clear();
    }

    public void setMyPrimaryStage(Stage primaryStage) {//passa oggetto stage primario
        this.myPrimaryStage = primaryStage;
    }

    public String getCodiceTipoVino() {
        return codiceTipoVino;
    }

    public String getDescrizioneTipoVino() {
        return descizioneTipoVino;
    }

    public String getCategoria() {
        return categoria;
    }

    public String getAttocert() {
        return attocert;
    }

    public void disabledBTN() {
        btn_duplica.setDisable(true);
        btn_elimina.setDisable(true);
        btn_modifica.setDisable(true);
        btnRicerca.setDisable(true);
        btnImport.setDisable(true);
        table_tipo_vino_ana.setDisable(true);//disabilito anche la tabella
        btn_resetta.setDisable(true);
        btnExport.setDisable(true);
    }

    public void setDownAfterSave() {
        this.flag_creatipovino = true;
    }

    public void setTipoVinoCrea(String cod_tipovino) {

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
            this.flag_modifica = false;

            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            tipoSQL.add("select");
            strSQL.add("SELECT * FROM gen_tipo_vino_ana WHERE codice='" + escapeSqlLiteral(String.valueOf(cod_tipovino)) + "' AND azienda='"
                    + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                    + "AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'  ");
            String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);  // parsing stringa json 
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);//recupero un record dall'array
                    //valorizzo le vriabnili;
                    id_damodif = rec.getInt("id");
                    //setto i valori a video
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
                    //CMB BX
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

}
