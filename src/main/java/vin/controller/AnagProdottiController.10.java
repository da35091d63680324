package vin.controller;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Stage;
import org.json.JSONException;

import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableCodiceDescrizione;
import vin.Class.ColumnTableSearchComponenteMexal;
import vin.Class.ColumnTableVarieta;
import vin.Class.Combobox_SIAN_Categoria;
import vin.Class.Combobox_SIAN_Sottozone;
import vin.Class.IdoneitaImbSfuso;
import vin.Class.Product;
import vin.Class.Validazioni;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.Utility;

/**
 * Controller of the product registry. Saving a wine-type product validates the
 * form, writes the database statements and can forward the changes to the SIAN.
 */
public class AnagProdottiController implements Initializable {

    String global_cod_mexal = "";
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    static ToastFXMessages toast = new ToastFXMessages();
    Validazioni validaCampi = new Validazioni();
    Utility util;
    String data_select = "";
    List<String> strSQL;
    List<String> tipoSQL;
    List<Boolean> lastID;
    String strJson = "";

    ///VINO
    boolean flag_modifica = false;
    int id_damodif = 0;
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
    TextField editText_codice_partita_gg_tipovino;
    @FXML
    TextField editText_percvinacce;
    @FXML
    TextField editText_percraspi;
    @FXML
    TextField editText_coddopigp;

    @FXML
    Button btn_salva_tipovino;

    /**
     * When true, the save closes the window after it completes.
     */
    Boolean flag_creatipovino = false;

    HashMap<String, Product> map;
    String codiceTipoVino = "";
    String categoria = "";
    String descizioneTipoVino = "";
    String statoFisicoTipoVino = "";
    String volume_nomTipoVino = "";
    String attocert = "";

    /**
     * Saves the product in the form. It validates the fields and asks for confirmations. It then
     * deletes and rewrites, or creates, the product and its Mexal article rows in one batch.
     * Finally it optionally updates the linked products and sends the change to the SIAN. Every
     * "PROCEDI" prompt stops the flow when the prompt is cancelled or other text is typed.
     */
    @FXML
    private void btnSalvaTipoVino(ActionEvent event) throws IOException {
        try {
            Product prodotto = null;
            // Product codes are kept in upper case, both for the existence check and for storage.
            String codice = editText_codice_tipovino.getText().trim().toUpperCase();
            String descrizione = editText_descr_tipovino.getText().trim();

            Combobox_SIAN_Categoria obsc = (Combobox_SIAN_Categoria) cmbx_catprod_tipovino.getSelectionModel().getSelectedItem();
            String cat_prod = "";
            String val_prod_cat = "";
            if (obsc != null) {
                cat_prod = obsc.getCodice();

                // The product map is keyed by the first space-separated token of the category
                // code. For example, "A xyz" looks up "A".
                String key = cat_prod.split(" ")[0];
                val_prod_cat = obsc.getUnita();

                prodotto = map.get(key);
            }
            String codice_partita = "";
            String stato_fisico = "";
            String annata = "";
            String classificazione = "";
            String atto_cert = "";
            String codice_dop = "";
            String colore = "";
            String biologico = "";
            String codice_ebacchus = "";
            String origine_uve = "";
            String provenienza = "";
            String zona_viticola = "";
            String altra_varieta = "";
            String sotto_zona = "";
            String vigna = "";
            String menzioni = "";
            String paeseprov = "";
            String praticheeno = "";
            String varieta = "";
            String percent_var = "";
            String metodo_pratica_eno = "";
            String massa_vol = "";
            String annata_percentuale = "";
            String volume_nom = "";

            // Each SIAN field is read only when the product of the chosen category allows it. Any
            // other field stays an empty string. When no category matches, all SIAN fields stay
            // empty.
            if (prodotto != null) {
                codice_partita = editText_codice_partita_gg_tipovino.getText().trim();

                CodiceDescrizione obs = (CodiceDescrizione) cmbx_codstatfis_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isStato_fisico()) {
                        stato_fisico = obs.getCodice();
                    }
                }
                if (prodotto.isAnnata()) {
                    annata = editText_annata.getText();
                }
                obs = (CodiceDescrizione) cmbx_classificazione_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isClassificazione()) {
                        classificazione = obs.getCodice();
                    }
                }
                obs = (CodiceDescrizione) cmbx_attocert_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isAtto_certificato()) {
                        atto_cert = obs.getCodice();
                    }
                }
                codice_dop = editText_coddopigp.getText().trim();

                obs = (CodiceDescrizione) cmbx_colore_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isColore()) {
                        colore = obs.getCodice();
                    }
                }
                obs = (CodiceDescrizione) cmbx_biologico_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isBiologico()) {
                        biologico = obs.getCodice();
                    }
                }

                obs = (CodiceDescrizione) cmbx_codebacchus_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isEbacchus()) {
                        codice_ebacchus = obs.getCodice();
                    }
                }
                obs = (CodiceDescrizione) cmbx_origineuve_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isOrigine_uve()) {
                        origine_uve = obs.getCodice();
                    }
                }
                obs = (CodiceDescrizione) cmbx_provenienza_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isProvenienza()) {
                        provenienza = obs.getCodice();
                    }
                }

                obs = (CodiceDescrizione) cmbx_codzonavit_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isZona_viticola()) {
                        zona_viticola = obs.getCodice();
                    }
                }

                Combobox_SIAN_Sottozone obsd = (Combobox_SIAN_Sottozone) cmbx_codsottozona_tipovino.getSelectionModel().getSelectedItem();
                if (obsd != null) {
                    if (prodotto.isSottozona()) {
                        sotto_zona = obsd.getCodice();
                    }
                }

                CodiceDescrizione obsdg = (CodiceDescrizione) editText_codicevigna_tipovino.getSelectionModel().getSelectedItem();
                if (obsdg != null) {
                    if (prodotto.isVigna()) {
                        vigna = obsdg.getCodice();
                    }
                }

                // The codes of the table are joined with "|", with no leading separator. For
                // example, A and B become "A|B", and an empty table gives "".
                if (prodotto.isMenzione()) {
                    for (int i = 0; i < lista_table_menzioni.size(); i++) {
                        if (menzioni.equals("")) {
                            menzioni = lista_table_menzioni.get(i).getColumn_codice();
                        } else {
                            menzioni = menzioni + "|" + lista_table_menzioni.get(i).getColumn_codice();
                        }
                    }
                }
                if (prodotto.isPaese()) {
                    for (int i = 0; i < lista_table_paeseprovenienza.size(); i++) {
                        if (paeseprov.equals("")) {
                            paeseprov = lista_table_paeseprovenienza.get(i).getColumn_codice();
                        } else {
                            paeseprov = paeseprov + "|" + lista_table_paeseprovenienza.get(i).getColumn_codice();
                        }
                    }
                }

                if (prodotto.isPratiche_enologiche()) {
                    for (int i = 0; i < lista_table_praticheenologiche.size(); i++) {
                        if (praticheeno.equals("")) {
                            praticheeno = lista_table_praticheenologiche.get(i).getColumn_codice();
                        } else {
                            praticheeno = praticheeno + "|" + lista_table_praticheenologiche.get(i).getColumn_codice();
                        }
                    }
                }

                // Varieties and percentages are built in parallel, so position n of one belongs to
                // position n of the other. For example, "V1|V2" goes with "60|40".
                if (prodotto.isVarieta()) {
                    for (int i = 0; i < lista_table_varieta.size(); i++) {
                        if (varieta.equals("")) {
                            varieta = lista_table_varieta.get(i).getColumn_codice();
                            percent_var = lista_table_varieta.get(i).getColumn_percentuale() + "";
                        } else {
                            varieta = varieta + "|" + lista_table_varieta.get(i).getColumn_codice();
                            percent_var = percent_var + "|" + lista_table_varieta.get(i).getColumn_percentuale();
                        }
                    }
                }
                if (prodotto.isMassa()) {
                    massa_vol = editText_massavol_tipovino.getText().trim();
                }
                if (prodotto.isPerc_annata()) {
                    annata_percentuale = editText_annataperc_tipovino.getText().trim();
                }
                if (prodotto.isVolume()) {
                    volume_nom = editText_volnom_tipovino.getText().trim();
                }
            }

            // A decimal comma is turned into a dot so that, for example, "12,5" can be bound as
            // the double 12.5.
            String altre_vinacce = editText_percvinacce.getText().trim().replace(",", ".");
            String altre_raspi = editText_percraspi.getText().trim().replace(",", ".");

            //controllo anagrafica mexal
            if (this.lista_table_search_art_mexal.size() > 0) {
                // Only the first Mexal article code is kept in global_cod_mexal.
                global_cod_mexal = lista_table_search_art_mexal.get(0).getColumn_codice().trim();
            }

            // The numeric fields are bound as double, so an empty field is stored as "0" instead
            // of an empty string.
            if (massa_vol.equals("")) {
                massa_vol = "0";
            }
            if (annata_percentuale.equals("")) {
                annata_percentuale = "0";
            }
            if (volume_nom.equals("")) {
                volume_nom = "0";
            }
            if (altre_vinacce.equals("")) {
                altre_vinacce = "0";
            }
            if (altre_raspi.equals("")) {
                altre_raspi = "0";
            }

            Map<String, String> campidavalidare = new HashMap<String, String>();
            campidavalidare.put("Codice", codice);
            campidavalidare.put("Descrizione", descrizione);
            campidavalidare.put("Categoria Prodotto", cat_prod);

            String[] errori = validaCampi.CampiObbligatori(campidavalidare);
            if (errori.length != 0 && errori != null) {
                StringBuilder builder = new StringBuilder();
                for (String s : errori) {
                    if (s != null) {
                        builder.append("Campo " + s + " Bloccante.\r\n");
                    }
                }
                // A physical state other than "1" that is not empty needs a nonzero nominal
                // volume. An empty volume was already set to "0" above, so it fails here.
                // Non-numeric text throws NumberFormatException, which is reported by the outer
                // catch.
                if (!stato_fisico.equals("1") && !stato_fisico.equals("")) {
                    if (volume_nom.equals("")) {
                        volume_nom = "0.0";
                    }
                    if (Double.parseDouble(volume_nom) == 0.0) {
                        builder.append("Campo Volume Nominale  Bloccante.\r\n");
                    }
                }
                //parametri di collegamento MEXAL
                HashMap lis = util.getParameters();
                boolean collegamento_mexal = Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO").toString());
                boolean collegamento_mexal_prodotto_finito = Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString());
                boolean collegamento_mexal_produzione = Boolean.parseBoolean(lis.get("MEXAL_PRODUZIONE").toString());
                // With production linked to Mexal, a product whose physical state is "2" and which
                // has no Mexal article can be saved only when "PROCEDI" is typed. Cancelling, or
                // typing any other text, ends the save without writing.
                if (collegamento_mexal_produzione) {
                    if (this.lista_table_search_art_mexal.size() == 0) {
                        if (stato_fisico.equals("2")) {
                            TextInputDialog dialog = new TextInputDialog("");
                            dialog.setTitle("SICUREZZA");
                            dialog.setHeaderText("ATTENZIONE !!Articolo Mexal mancante.\r\n"
                                    + "Continuare il salvataggio ? ");
                            dialog.setContentText("Password (PROCEDI):");
                            Optional<String> result = dialog.showAndWait();
                            if (result.isPresent()) {
                                if (!result.get().trim().equals("PROCEDI")) {
                                    return;
                                }
                            } else {
                                return;
                            }
                        }
                    }
                }
                // Checks that each Mexal article code is not already linked to another product.
                // The id of the product being edited is passed along with each code. "[]" means
                // the code is free. A response with "#ERR" aborts the save at once, while codes
                // already in use only add a message, with a row number starting from 1.
                for (int i = 0; i < this.lista_table_search_art_mexal.size(); i++) {
                    String res = controlloAnagraficaArticoloMexalEsiste(this.lista_table_search_art_mexal.get(i).getColumn_codice(), id_damodif);
                    if (res.contains("#ERR")) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "ERRORE", res);
                        return;
                    } else {
                        if (!res.equals("[]")) {
                            builder.append("Codice articolo Mexal già utilizzato (Riga " + (i + 1) + ").\r\n");
                        }
                    }
                }
                if (!builder.toString().trim().equals("")) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
                    return;
                }

                // These values are stored in fields before the create or edit branch, because the
                // steps after saving read codiceTipoVino.
                codiceTipoVino = codice;
                descizioneTipoVino = descrizione;
                statoFisicoTipoVino = stato_fisico;
                volume_nomTipoVino = volume_nom;
                categoria = cat_prod;
                attocert = atto_cert;

                if (flag_modifica) {
                    //controllo se movimentato
                    if (checkIFMov(codiceTipoVino)) {
                        TextInputDialog dialog = new TextInputDialog("");
                        dialog.setTitle("SICUREZZA");
                        dialog.setHeaderText("ATTENZIONE !! Prodotto già movimentato, il salvataggio di questo prodotto potrebbe causare problemi per l'invio al SIAN, Procedere ? ");
                        dialog.setContentText("Password (PROCEDI):");
                        Optional<String> result = dialog.showAndWait();
                        if (result.isPresent()) {
                            if (!result.get().trim().equals("PROCEDI")) {
                                return;
                            }
                        } else {
                            return;
                        }

                    }
                    String[][] valore = null;
                    String[][] tipo_val = null;
                    // One row per statement in the batch: the DELETE, the UPDATE, then one INSERT
                    // per Mexal article. With three articles that is 3 + 2 = 5 rows. Each row has
                    // 35 columns, enough for the widest statement.
                    valore = new String[lista_table_search_art_mexal.size() + 2][35];
                    tipo_val = new String[lista_table_search_art_mexal.size() + 2][35];
                    int iter = 0;
                    List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
                    tipoSQL = new ArrayList<String>();
                    strSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
                    //delete from gen_tipo_vino_ana_mx 
                    lenghtBidimensionalArray.add(0);
                    // Removes all Mexal article links of the product before they are inserted
                    // again below. After saving, the table holds exactly the rows now in the list,
                    // including the case of an empty list.
                    strSQL.add("DELETE FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana='" + id_damodif + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                    tipoSQL.add("delete");
                    valore[iter][0] = "";
                    tipo_val[iter][0] = "";
                    lastID.add(false);
                    iter++;
                    //modifica anagrafica prodotto 
                    lenghtBidimensionalArray.add(30);
                    strSQL.add("UPDATE  gen_tipo_vino_ana "
                            + "SET "
                            + "descrizione=?,"
                            + "sian_cat_prodotto=?,"
                            + "sian_cod_stato_fisico=?,"
                            + "sian_annata=?,"
                            + "sian_classificazione=?,"
                            + "sian_atto_certificato=?,"
                            + "sian_codice_dop_igp=?,"
                            + "sian_colore=?,"
                            + "sian_biologico=?,"
                            + "sian_cod_ebac=?,"
                            + "sian_origine_uve=?,"
                            + "sian_paese=?,"
                            + "sian_paese_provenienza=?,"
                            + "sian_cod_zona_viticola=?,"
                            + "sian_varieta=?,"
                            + "sian_perc_varieta=?,"
                            + "sian_altre_varieta=?,"
                            + "sian_cod_sottozona=?,"
                            + "sian_cod_vigna=?,"
                            + "sian_menzioni=?,"
                            + "sian_pratiche_eno=?,"
                            + "sian_metodo_pratica_eno=?,"
                            + "sian_massa_volumica=?,"
                            + "sian_annata_percentuale=?,"
                            + "sian_volume_nominale=?,"
                            + "sian_cod_partita_gg_inv=?,"
                            + "altre_raspi=?,"
                            + "altre_vinacce=?,"
                            + "altre_cali_uva=?,"
                            + "altre_cali_mosto=?"
                            + "WHERE id='" + id_damodif + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                    // The UPDATE is sent under the "insert" kind, as all write statements in these
                    // batches are.
                    tipoSQL.add("insert");

                    valore[iter][0] = descrizione;
                    valore[iter][1] = cat_prod;
                    valore[iter][2] = stato_fisico;
                    valore[iter][3] = annata;
                    valore[iter][4] = classificazione;
                    valore[iter][5] = atto_cert;
                    valore[iter][6] = codice_dop;
                    valore[iter][7] = colore;
                    valore[iter][8] = biologico;
                    valore[iter][9] = codice_ebacchus;
                    valore[iter][10] = origine_uve;
                    valore[iter][11] = provenienza;
                    valore[iter][12] = paeseprov;
                    valore[iter][13] = zona_viticola;
                    valore[iter][14] = varieta;
                    valore[iter][15] = percent_var;
                    valore[iter][16] = altra_varieta;
                    valore[iter][17] = sotto_zona;
                    valore[iter][18] = vigna;
                    valore[iter][19] = menzioni;
                    valore[iter][20] = praticheeno;
                    valore[iter][21] = metodo_pratica_eno;
                    valore[iter][22] = massa_vol;
                    valore[iter][23] = annata_percentuale;
                    valore[iter][24] = volume_nom;
                    valore[iter][25] = codice_partita;
                    valore[iter][26] = altre_raspi;
                    valore[iter][27] = altre_vinacce;
                    valore[iter][28] = "0.0";
                    valore[iter][29] = "0.0";

                    tipo_val[iter][0] = "string";
                    tipo_val[iter][1] = "string";
                    tipo_val[iter][2] = "string";
                    tipo_val[iter][3] = "string";
                    tipo_val[iter][4] = "string";
                    tipo_val[iter][5] = "string";
                    tipo_val[iter][6] = "string";
                    tipo_val[iter][7] = "string";
                    tipo_val[iter][8] = "string";
                    tipo_val[iter][9] = "string";
                    tipo_val[iter][10] = "string";
                    tipo_val[iter][11] = "string";
                    tipo_val[iter][12] = "string";
                    tipo_val[iter][13] = "string";
                    tipo_val[iter][14] = "string";
                    tipo_val[iter][15] = "string";
                    tipo_val[iter][16] = "string";
                    tipo_val[iter][17] = "string";
                    tipo_val[iter][18] = "string";
                    tipo_val[iter][19] = "string";
                    tipo_val[iter][20] = "string";
                    tipo_val[iter][21] = "string";
                    tipo_val[iter][22] = "double";
                    tipo_val[iter][23] = "double";
                    tipo_val[iter][24] = "double";
                    tipo_val[iter][25] = "string";
                    tipo_val[iter][26] = "double";
                    tipo_val[iter][27] = "double";
                    tipo_val[iter][28] = "double";
                    tipo_val[iter][29] = "double";
                    lastID.add(false);
                    iter++;
                    //modifica anagrafica articoli mexal 
                    for (int i = 0; i < lista_table_search_art_mexal.size(); i++) {
                        lastID.add(false);
                        // Each article INSERT binds 10 values, matching its column list. Index 2
                        // is bound as int, because it holds the product id.
                        lenghtBidimensionalArray.add(10);
                        tipo_val[iter][0] = "string";
                        tipo_val[iter][1] = "string";
                        tipo_val[iter][2] = "int";
                        tipo_val[iter][3] = "string";
                        tipo_val[iter][4] = "string";
                        tipo_val[iter][5] = "string";
                        tipo_val[iter][6] = "string";
                        tipo_val[iter][7] = "string";
                        tipo_val[iter][8] = "string";
                        tipo_val[iter][9] = "string";

                        valore[iter][0] = FXMLDocumentController.GLOBAL_AZIENDA;
                        valore[iter][1] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                        valore[iter][2] = id_damodif + "";
                        valore[iter][3] = lista_table_search_art_mexal.get(i).getColumn_codice();
                        valore[iter][4] = lista_table_search_art_mexal.get(i).getColumn_descrizione();
                        valore[iter][5] = lista_table_search_art_mexal.get(i).getColumn_iva();
                        valore[iter][6] = lista_table_search_art_mexal.get(i).getColumn_um();
                        valore[iter][7] = lista_table_search_art_mexal.get(i).getColumn_codalt();
                        valore[iter][8] = FXMLDocumentController.GLOBAL_ICQRF;
                        valore[iter][9] = FXMLDocumentController.GLOBAL_CODCOMM;

                        tipoSQL.add("insert");
                        strSQL.add("INSERT INTO gen_tipo_vino_ana_mx "
                                + "(azienda,sotto_az,id_tipo_vino_ana,codice,descrizione,iva,um,cod_alternativo,icqrf,cod_committente) VALUES(?,?,?,?,?,?,?,?,?,?)");
                        iter++;
                    }

                    // Write batches are sent with "ON" and the read-only code lookup with "OFF". A
                    // response containing "#ERR:" is treated as failure.
                    strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_val, valore, lastID, lenghtBidimensionalArray);
                    data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (!data_select.contains("#ERR:")) {
                        toast.startToast("Salvataggio avvenuto con successo", "SUCCESSO", "Prodotto");
                        clearCampi();
                        flag_modifica = false;
                        refreshLista();
                    } else {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }

                } else {
                    //CREAZIONE                    
                    try {
                        tipoSQL = new ArrayList<String>();
                        strSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
                        //CHIEDO ANAGRAFICA SE CODICE ESISTENTE
                        lenghtBidimensionalArray.add(0);
                        lastID.add(false);
                        tipoSQL.add("select");
                        // Backslashes are doubled and single quotes are doubled before the code is
                        // embedded in the SQL text. For example, O'K becomes O''K.
                        strSQL.add("SELECT descrizione FROM gen_tipo_vino_ana WHERE codice='" + codice.toUpperCase().replace("\\", "\\\\").replace("'", "''") + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                        strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
                        data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                        if (data_select.contains("#ERR:")) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            return;
                        }
                        // Any response other than an empty list "[]" means a product with this
                        // code already exists for the same company scope, so creation stops.
                        if (!data_select.equals("[]")) {
                            toast.startToast("Codice Prodotto già utilizzato.", "INFORMAZIONE", "Prodotto");
                            return;
                        }
                        //INSERIMENTO                        
                        tipoSQL = new ArrayList<String>();
                        strSQL = new ArrayList<String>();
                        String[][] tipo_ins = null;
                        String[][] valore = null;
                        // Rows hold the header INSERT, the SET of the last id, and one article
                        // INSERT per Mexal row. With two articles that is 2 + 2 = 4 rows.
                        tipo_ins = new String[2 + lista_table_search_art_mexal.size()][35];
                        valore = new String[2 + lista_table_search_art_mexal.size()][35];
                        lenghtBidimensionalArray = new ArrayList<Integer>();
                        List<Boolean> last_ID = new ArrayList<Boolean>();
                        last_ID.add(false);
                        // The header INSERT binds 35 values. Indexes 0 to 34 must follow the
                        // column order of the statement, so adding a column means shifting every
                        // later index.
                        lenghtBidimensionalArray.add(35);
                        tipo_ins[0][0] = "string";
                        tipo_ins[0][1] = "string";
                        tipo_ins[0][2] = "string";
                        tipo_ins[0][3] = "string";
                        tipo_ins[0][4] = "string";
                        tipo_ins[0][5] = "string";
                        tipo_ins[0][6] = "string";
                        tipo_ins[0][7] = "string";
                        tipo_ins[0][8] = "string";
                        tipo_ins[0][9] = "string";
                        tipo_ins[0][10] = "string";
                        tipo_ins[0][11] = "string";
                        tipo_ins[0][12] = "string";
                        tipo_ins[0][13] = "string";
                        tipo_ins[0][14] = "string";
                        tipo_ins[0][15] = "string";
                        tipo_ins[0][16] = "string";
                        tipo_ins[0][17] = "string";
                        tipo_ins[0][18] = "string";
                        tipo_ins[0][19] = "string";
                        tipo_ins[0][20] = "string";
                        tipo_ins[0][21] = "string";
                        tipo_ins[0][22] = "string";
                        tipo_ins[0][23] = "string";
                        tipo_ins[0][24] = "string";
                        tipo_ins[0][25] = "double";
                        tipo_ins[0][26] = "double";
                        tipo_ins[0][27] = "double";
                        tipo_ins[0][28] = "double";
                        tipo_ins[0][29] = "double";
                        tipo_ins[0][30] = "double";
                        tipo_ins[0][31] = "double";
                        tipo_ins[0][32] = "string";
                        tipo_ins[0][33] = "string";
                        tipo_ins[0][34] = "string";
                        valore[0][0] = FXMLDocumentController.GLOBAL_AZIENDA;
                        valore[0][1] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                        valore[0][2] = codice;
                        valore[0][3] = descrizione;
                        valore[0][4] = cat_prod;
                        valore[0][5] = stato_fisico;
                        valore[0][6] = annata;
                        valore[0][7] = classificazione;
                        valore[0][8] = atto_cert;
                        valore[0][9] = codice_dop;
                        valore[0][10] = colore;
                        valore[0][11] = biologico;
                        valore[0][12] = codice_ebacchus;
                        valore[0][13] = origine_uve;
                        valore[0][14] = provenienza;
                        valore[0][15] = paeseprov;
                        valore[0][16] = zona_viticola;
                        valore[0][17] = varieta;
                        valore[0][18] = percent_var;
                        valore[0][19] = altra_varieta;
                        valore[0][20] = sotto_zona;
                        valore[0][21] = vigna;
                        valore[0][22] = menzioni;
                        valore[0][23] = praticheeno;
                        valore[0][24] = metodo_pratica_eno;
                        valore[0][25] = massa_vol;
                        valore[0][26] = annata_percentuale;
                        valore[0][27] = volume_nom;
                        valore[0][28] = altre_raspi;//% altre raspi
                        valore[0][29] = altre_vinacce;//% altre vinacce
                        valore[0][30] = "0.0"; //% cali uva
                        valore[0][31] = "0.0"; //% cali mosto
                        valore[0][32] = FXMLDocumentController.GLOBAL_ICQRF;
                        valore[0][33] = codice_partita;
                        valore[0][34] = FXMLDocumentController.GLOBAL_CODCOMM;
                        int iter = 1;
                        tipoSQL.add("insert");
                        strSQL.add("INSERT INTO gen_tipo_vino_ana "
                                + "(azienda,sotto_az,codice,descrizione,sian_cat_prodotto,"
                                + "sian_cod_stato_fisico,sian_annata,sian_classificazione,sian_atto_certificato,"
                                + "sian_codice_dop_igp,sian_colore,sian_biologico,sian_cod_ebac,sian_origine_uve,"
                                + "sian_paese,sian_paese_provenienza,sian_cod_zona_viticola,sian_varieta,sian_perc_varieta,"
                                + "sian_altre_varieta,sian_cod_sottozona,sian_cod_vigna,sian_menzioni,sian_pratiche_eno,"
                                + "sian_metodo_pratica_eno,sian_massa_volumica,sian_annata_percentuale,sian_volume_nominale,"
                                + "altre_raspi,altre_vinacce,altre_cali_uva,altre_cali_mosto,icqrf,sian_cod_partita_gg_inv,cod_committente)"
                                + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                        last_ID.add(false);

                        //memorizza l'id appena inserito per le righe degli articoli mexal
                        tipoSQL.add("insert");
                        // Stores the id generated by the header INSERT in a session variable, so
                        // the article rows below can point at the new product. It must run right
                        // after that INSERT and before the article INSERTs, because LAST_INSERT_ID
                        // returns the id of the most recent insert.
                        strSQL.add("SET @id_tipovinoana:=(LAST_INSERT_ID());");
                        // The SET statement has no bound parameters.
                        lenghtBidimensionalArray.add(0);
                        tipo_ins[iter][0] = "";
                        valore[iter][0] = "";

                        //UGUALE IN MODIFICA SOLO STRINGA DIFFERENTE
                        iter++;
                        for (int i = 0; i < lista_table_search_art_mexal.size(); i++) {
                            last_ID.add(false);
                            lenghtBidimensionalArray.add(10);
                            tipo_ins[iter][0] = "string";
                            tipo_ins[iter][1] = "string";
                            tipo_ins[iter][2] = "int";
                            tipo_ins[iter][3] = "string";
                            tipo_ins[iter][4] = "string";
                            tipo_ins[iter][5] = "string";
                            tipo_ins[iter][6] = "string";
                            tipo_ins[iter][7] = "string";
                            tipo_ins[iter][8] = "string";
                            tipo_ins[iter][9] = "string";

                            valore[iter][0] = FXMLDocumentController.GLOBAL_AZIENDA;
                            valore[iter][1] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                            // The literal "@id_tipovinoana" stands in for id_tipo_vino_ana and
                            // refers to the session variable set just above, not to a numeric id
                            // read on the client.
                            valore[iter][2] = "@id_tipovinoana";
                            valore[iter][3] = lista_table_search_art_mexal.get(i).getColumn_codice();
                            valore[iter][4] = lista_table_search_art_mexal.get(i).getColumn_descrizione();
                            valore[iter][5] = lista_table_search_art_mexal.get(i).getColumn_iva();
                            valore[iter][6] = lista_table_search_art_mexal.get(i).getColumn_um();
                            valore[iter][7] = lista_table_search_art_mexal.get(i).getColumn_codalt();
                            valore[iter][8] = FXMLDocumentController.GLOBAL_ICQRF;
                            valore[iter][9] = FXMLDocumentController.GLOBAL_CODCOMM;

                            tipoSQL.add("insert");
                            strSQL.add("INSERT INTO gen_tipo_vino_ana_mx "
                                    + "(azienda,sotto_az,id_tipo_vino_ana,codice,descrizione,iva,um,cod_alternativo,icqrf,cod_committente) VALUES(?,?,?,?,?,?,?,?,?,?)");
                            iter++;
                        }
                        strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, last_ID, lenghtBidimensionalArray);
                        data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                        if (data_select.contains("#ERR:")) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            return;
                        }
                        toast.startToast("Operazione completata.", "SUCCESSO", "Prodotto");

                    } catch (JSONException ex) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }

                //Se il prodotto Sian viene modificato chiedere se si vuole
                //modificare tutta l'anagrafica di tutti i prodotti wbs collegati
                //con questo prodotto per l'invio al sian
                List<String> prodottiWBSstessoSIAN = controlloProdottoCollegatoAlSIAN(codiceTipoVino);
                if (prodottiWBSstessoSIAN.size() > 0) {
                    TextInputDialog dialog = new TextInputDialog("");
                    dialog.setTitle("SICUREZZA");
                    dialog.setHeaderText("Modificare l'anagrafica (SIAN) di tutti i prodotti collegati ad esso ?\n"
                            + prodottiWBSstessoSIAN.toString());
                    dialog.setContentText("Password (PROCEDI):");

                    Optional<String> result = dialog.showAndWait();
                    if (result.isPresent()) {
                        if (result.get().trim().equals("PROCEDI")) {//CHECK PASSWORD

                            String[][] valore = null;
                            String[][] tipo_val = null;
                            // One UPDATE per linked product code. Each binds 30 values, and the
                            // last one, index 29, is the codice of the WHERE clause.
                            valore = new String[prodottiWBSstessoSIAN.size()][35];
                            tipo_val = new String[prodottiWBSstessoSIAN.size()][35];
                            List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
                            data_select = "";
                            // Reuses the statement lists left by the save above, so they must be
                            // emptied before the new batch is built.
                            strSQL.clear();
                            tipoSQL.clear();
                            int iter = 0;
                            for (int i = 0; i < prodottiWBSstessoSIAN.size(); i++) {
                                lenghtBidimensionalArray.add(30);
                                // This SET list has no sian_volume_nominale, unlike the UPDATE of
                                // the edit branch. From index 24 on, the indexes therefore differ
                                // from the edit branch: here 24 is codice_partita.
                                strSQL.add("UPDATE  gen_tipo_vino_ana "
                                        + "SET "
                                        + "descrizione=?,"
                                        + "sian_cat_prodotto=?,"
                                        + "sian_cod_stato_fisico=?,"
                                        + "sian_annata=?,"
                                        + "sian_classificazione=?,"
                                        + "sian_atto_certificato=?,"
                                        + "sian_codice_dop_igp=?,"
                                        + "sian_colore=?,"
                                        + "sian_biologico=?,"
                                        + "sian_cod_ebac=?,"
                                        + "sian_origine_uve=?,"
                                        + "sian_paese=?,"
                                        + "sian_paese_provenienza=?,"
                                        + "sian_cod_zona_viticola=?,"
                                        + "sian_varieta=?,"
                                        + "sian_perc_varieta=?,"
                                        + "sian_altre_varieta=?,"
                                        + "sian_cod_sottozona=?,"
                                        + "sian_cod_vigna=?,"
                                        + "sian_menzioni=?,"
                                        + "sian_pratiche_eno=?,"
                                        + "sian_metodo_pratica_eno=?,"
                                        + "sian_massa_volumica=?,"
                                        + "sian_annata_percentuale=?,"
                                        + "sian_cod_partita_gg_inv=?,"
                                        + "altre_raspi=?,"
                                        + "altre_vinacce=?,"
                                        + "altre_cali_uva=?,"
                                        + "altre_cali_mosto=?"
                                        + "WHERE codice=? "
                                        + "AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                                        + "AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                                        + "AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                                        + "AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                                tipoSQL.add("insert");

                                valore[iter][0] = descrizione;
                                valore[iter][1] = cat_prod;
                                valore[iter][2] = stato_fisico;
                                valore[iter][3] = annata;
                                valore[iter][4] = classificazione;
                                valore[iter][5] = atto_cert;
                                valore[iter][6] = codice_dop;
                                valore[iter][7] = colore;
                                valore[iter][8] = biologico;
                                valore[iter][9] = codice_ebacchus;
                                valore[iter][10] = origine_uve;
                                valore[iter][11] = provenienza;
                                valore[iter][12] = paeseprov;
                                valore[iter][13] = zona_viticola;
                                valore[iter][14] = varieta;
                                valore[iter][15] = percent_var;
                                valore[iter][16] = altra_varieta;
                                valore[iter][17] = sotto_zona;
                                valore[iter][18] = vigna;
                                valore[iter][19] = menzioni;
                                valore[iter][20] = praticheeno;
                                valore[iter][21] = metodo_pratica_eno;
                                valore[iter][22] = massa_vol;
                                valore[iter][23] = annata_percentuale;
                                valore[iter][24] = codice_partita;
                                valore[iter][25] = altre_raspi;
                                valore[iter][26] = altre_vinacce;
                                valore[iter][27] = "0.0";
                                valore[iter][28] = "0.0";

                                tipo_val[iter][0] = "string";
                                tipo_val[iter][1] = "string";
                                tipo_val[iter][2] = "string";
                                tipo_val[iter][3] = "string";
                                tipo_val[iter][4] = "string";
                                tipo_val[iter][5] = "string";
                                tipo_val[iter][6] = "string";
                                tipo_val[iter][7] = "string";
                                tipo_val[iter][8] = "string";
                                tipo_val[iter][9] = "string";
                                tipo_val[iter][10] = "string";
                                tipo_val[iter][11] = "string";
                                tipo_val[iter][12] = "string";
                                tipo_val[iter][13] = "string";
                                tipo_val[iter][14] = "string";
                                tipo_val[iter][15] = "string";
                                tipo_val[iter][16] = "string";
                                tipo_val[iter][17] = "string";
                                tipo_val[iter][18] = "string";
                                tipo_val[iter][19] = "string";
                                tipo_val[iter][20] = "string";
                                tipo_val[iter][21] = "string";
                                tipo_val[iter][22] = "double";
                                tipo_val[iter][23] = "double";
                                tipo_val[iter][24] = "string";
                                tipo_val[iter][25] = "double";
                                tipo_val[iter][26] = "double";
                                tipo_val[iter][27] = "double";
                                tipo_val[iter][28] = "double";
                                valore[iter][29] = prodottiWBSstessoSIAN.get(i);
                                tipo_val[iter][29] = "string";
                                lastID.add(false);
                                iter++;
                            }
                            strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_val, valore, lastID, lenghtBidimensionalArray);
                            data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

                            if (!data_select.contains("#ERR:")) {
                                toast.startToast("Salvataggio avvenuto con successo", "SUCCESSO", "Prodotto");
                            } else {
                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            }

                        }
                    }
                }
                // The sending step is offered only when the product has a secondary SIAN code. An
                // empty result skips it.
                String codsian = getCodiceSIAN(codiceTipoVino);
                if (!codsian.equals("")) {
                    TextInputDialog dialog = new TextInputDialog("");
                    dialog.setTitle("SICUREZZA");
                    dialog.setHeaderText("Inviare la modifica dell'anagrafica sul SIAN, del codice secondario " + codsian + " ?");
                    dialog.setContentText("Password (PROCEDI):");
                    Optional<String> result = dialog.showAndWait();
                    if (result.isPresent()) {
                        if (result.get().trim().equals("PROCEDI")) {//CHECK PASSWORD

                            String p1 = FXMLDocumentController.GLOBAL_ICQRF;
                            String p2 = codsian;
                            String p3 = altra_varieta;
                            String p4 = codice_ebacchus;
                            String p5 = annata;
                            String p6 = annata_percentuale;
                            String p7 = codice_dop;
                            String p8 = menzioni;
                            String p9 = varieta;
                            String p10 = codice_partita;
                            String p11 = sotto_zona;
                            String p12 = stato_fisico;
                            String p13 = vigna;
                            String p14 = zona_viticola;
                            String p15 = cat_prod;
                            String p16 = biologico;
                            String p17 = classificazione;
                            String p18 = colore;
                            String p19 = "";//codice idoneita
                            String p20 = provenienza;
                            String p21 = massa_vol;
                            String p22 = origine_uve;
                            String p23 = atto_cert;
                            String p24 = paeseprov;
                            String p25 = praticheeno;
                            String p26 = percent_var;
                            String p27 = "";//descrizione idoneita
                            // A suitability is chosen only when the certification act is "2" and
                            // the physical state is not "2". Otherwise p19 and p27 stay empty.
                            if (atto_cert.equals("2") && !stato_fisico.equals("2")) {
                                ObservableList<IdoneitaImbSfuso> lista_cmbxidoneita_aq = FXCollections.observableArrayList();
                                // Literal "null" text is removed from the response before parsing,
                                // so missing values become empty strings.
                                String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(codiceTipoVino).replace("null", "");
                                if (res.contains("#ERR:")) {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                                    return;
                                }
                                if (!res.equals("[]")) {
                                    // The response is read by stripping the brackets and splitting
                                    // rows on ",". Fields inside a row are split on "#@", with
                                    // limit -1 so that trailing empty fields are kept. Three
                                    // fields are read from each row: code, description and
                                    // certifying body.
                                    String[] row = res.replace("[", "").replace("]", "").split(",");
                                    for (int i = 0; i < row.length; i++) {
                                        String[] rowinrow = row[i].split("\\#@", -1);
                                        if (rowinrow.length > 0) {
                                            lista_cmbxidoneita_aq.add(new IdoneitaImbSfuso(rowinrow[0], rowinrow[1], rowinrow[2]));
                                        }
                                    }

                                    int ui = 0;
                                    if (lista_cmbxidoneita_aq.size() > 0) {//SCELTA IDONEITA IMBALLO
                                        List l = new ArrayList();
                                        for (int i = 0; i < lista_cmbxidoneita_aq.size(); i++) {
                                            // ui moves together with i, so each list entry reads
                                            // "code | description | body".
                                            l.add(lista_cmbxidoneita_aq.get(ui).getCodice() + " | " + lista_cmbxidoneita_aq.get(ui).getDescrizione() + " | " + lista_cmbxidoneita_aq.get(ui).getEntecert());
                                            ui++;
                                        }
                                        String ido = choiceInputDialog("Idoneita", "Scegli l'idoneità", "Idoneita ", l);
                                        if (!ido.equals("")) {
                                            // The choice is split back on " | " into code and
                                            // description. An empty choice leaves p19 and p27
                                            // empty.
                                            String[] val = ido.split(" \\| ");
                                            p19 = val[0].trim();
                                            p27 = val[1].trim();
                                        }
                                    }
                                }
                            }
                            // The 27 values are joined with "&" by position only, with no names.
                            // The order p1 to p27 must not change.
                            String passo = p1 + "&" + p2 + "&" + p3 + "&" + p4 + "&" + p5 + "&" + p6 + "&"
                                    + p7 + "&" + p8 + "&" + p9 + "&" + p10 + "&" + p11 + "&" + p12 + "&" + p13
                                    + "&" + p14 + "&" + p15 + "&" + p16 + "&" + p17 + "&" + p18 + "&" + p19 + "&" + p20
                                    + "&" + p21 + "&" + p22 + "&" + p23 + "&" + p24 + "&" + p25 + "&" + p26 + "&" + p27;
                            String dd = "http://sian-gateway.example/WBS/ModificaAnagraficaProdottoWBS.aspx?" + passo;
                            URI address = new URI(dd);
                            Desktop ds = Desktop.getDesktop();
                            // Opens the request in the default browser. The success toast means
                            // only that the browser was launched.
                            ds.browse(address);
                            toast.startToast("Invio della modifica effettuato con successo", "SUCCESSO", "Prodotto");
                        }
                    }
                }
                clearCampi();
                flag_modifica = false;
                refreshLista();
                // When this window was opened only to create a product, it closes after the save.
                if (flag_creatipovino == true) {
                    Stage stage = (Stage) btn_salva_tipovino.getScene().getWindow();
                    stage.close();
                }
            }
        } catch (NumberFormatException | IOException | URISyntaxException | JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

}
