package vin.controller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;
import vin.Uility.SQLutil;

public class TabCASDController implements Initializable {

    @FXML
    public CheckBox check_idSian_aq;
    List<String> docsMX = null;

    SQLutil sqlUtil = new SQLutil();

    int mx_id = Integer.MAX_VALUE;

    public ObservableList<ColumnTablePoolCompleta> lista_vasca_aq = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_lotto_aq = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_kg_aq = FXCollections.observableArrayList();


    public boolean flag_modifica = false;
    boolean controlIfChangeDate = false;

    /**
     * Builds one batch of SQL statements for an intake or transfer operation and its movements,
     * then sends it to the server as a single dbInteraction request. The parallel lists strSQL,
     * tipoSQL, lastID and lenghtBidimensionalArray must grow by the same count at each step, and
     * each step fills exactly one row of tipo_ins and valore, so every statement stays aligned
     * with its parameter row.
     */
    private void insert_update(String data_oper, String sigla,String serie,String numero,int id_oper,String codice_esonero_deroga,String data_docgiust,String num_docgiust,String note,String mx_doc_rag_soc,String mx_doc_indirizzo,String mx_doc_localita,String mx_doc_cap,String mx_doc_provincia,String mx_doc_codfiscale,String mx_doc_piva,String mx_doc_pergiu,String mx_doc_clifor,String cod_istat,String cod_iso,String mx_doc_tipo) throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        HashMap map = FXMLDocumentController.util.getParameters();
        Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());

        int N = 0;
        int iteratorProdotto = 0;
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String[][] tipo_ins = null;
        String[][] valore = null;
        String data_select = "";

        int iterator = 0;
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lenghtBidimensionalArray = new ArrayList<>();
        lastID = new ArrayList<>();

        FXMLDocumentController.util.getParameters();
        String categoria = "";
        String cod_prod_mx = "";
        String stato_fisico = "";
        String um = "";
        String volumeNominale = "";
        String data_ido = "";
        String ente = "";
        String massaVolumica = "";
        String tenore = "";
        double qtaKg = 0;
        double qtaL = 0;
        String mx_art = "";
        String mx_doc_sigla = "";
        String mx_doc_ser = "";
        String mx_doc_num = "";
        int mx_doc_causale = 0;
        String mx_doc_magazzino = "";

        //Inizio inserimento operazione
        mx_doc_sigla = sigla;
        mx_doc_ser = serie;
        mx_doc_num = numero;
        mx_doc_causale = 0;
        mx_doc_magazzino = FXMLDocumentController.GLOBAL_MAGAZZINO;
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lenghtBidimensionalArray = new ArrayList<>();
        lastID = new ArrayList<>();
        int controllocheckid = 0;
        // The checkbox text must hold an integer, or parseInt throws before any SQL is built.
        if (Integer.parseInt(check_idSian_aq.getText()) > 0) {
            controllocheckid = 1;
        }
        int ff = 2;
        if (flag_modifica) ff = 3;
        //Numero massimo di righe necessarie per le istruzioni da eseguire
        int val=ff + (lista_lotto_aq.size() * 3) + (lista_vasca_aq.size() * 3) + lista_kg_aq.size() + docsMX.size()+controllocheckid;
        // Rows sized by the worst case: up to 3 for delete/op/@id_oper (ff), 3 per pool row
        // (movement, @id_mov, vessel movement), 3 per lot row (movement, @id_mov, lot link), 1 per
        // bulk row, 1 per linked document, 1 for the SIAN update. E.g. edit mode, 2 pools, 1 lot,
        // 1 bulk, 1 doc, SIAN id set: 3+6+3+1+1+1 = 15. Adding a statement anywhere below means
        // raising this count, or the row index runs past the array.
        tipo_ins = new String[val][35];
        valore = new String[val][35];
        if (flag_modifica == true) {
            // In edit mode the old operation is removed first and then inserted again as new, so
            // this delete must stay ahead of the insert.
            strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_oper);
            tipoSQL.add("delete");
            lastID.add(false);
            tipo_ins[iterator][N] = "";
            valore[iterator][N] = "";
            lenghtBidimensionalArray.add(N);
            iterator = iterator + 1;
        }
        String val2="";
        // CL, BD, DL and RC documents are recorded with operation type CA; any other sigla gives
        // AQ. The same value is reused for the vessel movements.
        if (sigla.equals("CL") || sigla.equals("BD") || sigla.equals("DL") || mx_doc_sigla.equals("RC")){val2="CA";}else{val2="AQ";}
        sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, val2, data_oper, "0", sigla, serie, numero, mx_doc_causale + "", mx_doc_magazzino, mx_doc_clifor, "", "", mx_doc_rag_soc, mx_doc_indirizzo, mx_doc_cap, cod_istat,
                cod_iso, mx_doc_codfiscale, mx_doc_piva, mx_doc_pergiu, "", mx_doc_tipo, "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, codice_esonero_deroga, note, "1", "", data_docgiust, num_docgiust, String.valueOf(mx_id));

        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
        iterator = iterator + 1;

        lastID.add(false);
        tipoSQL.add("insert");
        // Later statements refer to @id_oper, so this must run right after the c_operazioni insert
        // and before any movement or linked document insert.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(N);
        tipo_ins[iterator][N] = "";
        valore[iterator][N] = "";
        iterator = iterator + 1;

        //Inserisco prodotti sfusi
        if (lista_kg_aq.size() > 0) {
            for (int i = 0; i < lista_kg_aq.size(); i++) {
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(lista_kg_aq.get(i).getColumn_prodotto());
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                cod_prod_mx = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(lista_kg_aq.get(i).getColumn_prodotto());
                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_kg_aq.get(i).getColumn_prodotto());
                // For bulk rows a lookup error only shows an alert and skips that row, while the
                // batch keeps going; pool rows below instead abort the whole save.
                if (!res.contains("#ERR")) {
                    JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                    stato_fisico = "";
                    volumeNominale = "";
                    massaVolumica = "";
                    // If several records come back, the last one wins; if none, the values stay
                    // empty and fall back to 0.0 below.
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        volumeNominale=String.valueOf(obj.getDouble("sian_volume_nominale"));
                        massaVolumica=String.valueOf(obj.getDouble("sian_massa_volumica"));
                        mx_art = obj.getString("mx_art");
                    }
                    if(volumeNominale.equals("") || volumeNominale.equals("null")) volumeNominale="0.0";
                    if(massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) massaVolumica="0.0";
                    tenore = "";
                    if (lista_kg_aq.get(i).getColumn_tenorezucchero() != null) {
                        tenore = lista_kg_aq.get(i).getColumn_tenorezucchero().getCodice();
                    }
                    //Se è un prodotto sfuso penso a fare un solo movimento senza movimenti collegati.
                    if (um.toLowerCase().equals("kg") || um.toLowerCase().equals("g")) {
                        sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", lista_kg_aq.get(i).getColumn_prodotto(), "", "", "", "0.0",
                                lista_kg_aq.get(i).getColumn_qtaKg() + "", lista_kg_aq.get(i).getColumn_qtaKg() + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, lista_kg_aq.get(i).getColumn_gginvecchiamento(), lista_kg_aq.get(i).getColumn_percigp(),
                                lista_kg_aq.get(i).getColumn_titoloalcoltot(), lista_kg_aq.get(i).getColumn_titoloalcolpot(), lista_kg_aq.get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "", "");

                        strSQL.addAll(sqlUtil.strSQL);
                        tipoSQL.addAll(sqlUtil.tipoinsSQL);
                        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                        lastID.addAll(sqlUtil.lastID);
                        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                        iterator = iterator + 1;
                    }
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res.trim());
                }
            }
        }

        //Inserisco prodotti in vasca
        if (lista_vasca_aq.size() > 0) {
            for (int i = 0; i < lista_vasca_aq.size(); i++) {
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(lista_vasca_aq.get(i).getColumn_prodotto());
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_vasca_aq.get(i).getColumn_prodotto());
                if (res.contains("#ERR")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res.toString());
                    // Returning here means nothing at all has been sent to the server yet.
                    return;
                }

                JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                stato_fisico = "";
                volumeNominale = "";
                massaVolumica = "";
                for (int j = 0; j < array.length(); j++) {
                    JSONObject obj = array.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    volumeNominale=String.valueOf(obj.getDouble("sian_volume_nominale"));
                    massaVolumica=String.valueOf(obj.getDouble("sian_massa_volumica"));
                    mx_art = obj.getString("mx_art");
                }
                if(volumeNominale.equals("") || volumeNominale.equals("null")) volumeNominale="0.0";
                if(massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) massaVolumica="0.0";
                tenore = "";
                if (lista_vasca_aq.get(i).getColumn_tenorezucchero() != null) {
                    tenore = lista_vasca_aq.get(i).getColumn_tenorezucchero().getCodice();
                }
                data_ido = "";
                Date dataIdoDate = lista_vasca_aq.get(i).getColumn_dataido();
                if (dataIdoDate != null) {
                    data_ido = new SimpleDateFormat("yyyy-MM-dd").format(dataIdoDate);
                }
                CodiceDescrizione codiceEnte = lista_vasca_aq.get(i).getColumn_entecert();
                ente = "";
                if (codiceEnte != null) {
                    ente = codiceEnte.getDescrizione();
                }

                sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", lista_vasca_aq.get(i).getColumn_prodotto(), lista_vasca_aq.get(i).getColumn_numprot(), ente, data_ido, "0.0",
                            lista_vasca_aq.get(i).getColumn_qtaKg()+"", lista_vasca_aq.get(i).getColumn_qtaL() + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM,mx_art,
                        lista_vasca_aq.get(i).getColumn_gginvecchiamento(), lista_vasca_aq.get(i).getColumn_percigp(),
                        lista_vasca_aq.get(i).getColumn_titoloalcoltot(), lista_vasca_aq.get(i).getColumn_titoloalcolpot(),
                        lista_vasca_aq.get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "", "");
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;

                lastID.add(false);
                tipoSQL.add("insert");
                // Captures the movement id just inserted; the vessel movement below hangs on
                // @id_mov, so nothing may be inserted between the two.
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(N);
                tipo_ins[iterator][N] = "";
                valore[iterator][N] = "";
                iterator = iterator + 1;


                // Operator precedence makes this (density > 0 AND unit kg) OR unit l: a litre
                // product always gets a vessel movement, a kg product only when its density is
                // positive.
                if (Double.parseDouble(massaVolumica) > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                    int flg_invio = 0;
                    if (lista_vasca_aq.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }

                    sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov",
                            lista_vasca_aq.get(i).getColumn_id() + "", "0", val2, lista_vasca_aq.get(i).getColumn_prodotto(), lista_vasca_aq.get(i).getColumn_qtaL() + "",
                            FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;
                }
            }
        }

        //Inserisco prodotto a lotti
        if (lista_lotto_aq.size() > 0) {
            for (int i = 0; i < lista_lotto_aq.size(); i++) {
                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_lotto_aq.get(i).getColumn_prodotto());

                if(!res.contains("#ERR")) {
                    JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                    stato_fisico = "";
                    volumeNominale = "";
                    massaVolumica = "";
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        volumeNominale=String.valueOf(obj.getDouble("sian_volume_nominale"));
                        massaVolumica=String.valueOf(obj.getDouble("sian_massa_volumica"));
                    }
                    if(volumeNominale.equals("") || volumeNominale.equals("null")) volumeNominale="0.0";
                    if(massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) massaVolumica="0.0";
                    // Litres come from the package count times the nominal volume, e.g. 12 packs
                    // of 0.75 give 9.0 l; with density 1.05 that is 9.45 kg, and with no density
                    // kg equals litres.
                    qtaL = lista_lotto_aq.get(i).getColumn_nconfez() * Double.parseDouble(volumeNominale);
                    if (Double.parseDouble(massaVolumica) > 0) {
                        qtaKg = qtaL * Double.parseDouble(massaVolumica);
                    } else {
                        qtaKg = qtaL;
                    }
                    tenore = "";
                    if (lista_lotto_aq.get(i).getColumn_tenorezucchero() != null) {
                        tenore = lista_lotto_aq.get(i).getColumn_tenorezucchero().getCodice();
                    }
                    data_ido = "";
                    Date dataIdoDate = lista_lotto_aq.get(i).getColumn_dataido();
                    if (dataIdoDate != null) {
                        data_ido = new SimpleDateFormat("yyyy-MM-dd").format(dataIdoDate);
                    }
                    CodiceDescrizione codiceEnte = lista_lotto_aq.get(i).getColumn_entecert();
                    ente = "";
                    if (codiceEnte != null) {
                        ente = codiceEnte.getDescrizione();
                    }

                    sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", lista_lotto_aq.get(i).getColumn_prodotto(),
                            lista_lotto_aq.get(i).getColumn_numprot() ,ente,data_ido, volumeNominale,
                            qtaKg+"", qtaL + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", lista_lotto_aq.get(i).getColumn_nconfez() + "", FXMLDocumentController.GLOBAL_CODCOMM,
                            lista_lotto_aq.get(i).getColumn_prodottoMexal(), lista_lotto_aq.get(i).getColumn_gginvecchiamento(), lista_lotto_aq.get(i).getColumn_percigp(),
                            lista_lotto_aq.get(i).getColumn_titoloalcoltot(), lista_lotto_aq.get(i).getColumn_titoloalcolpot(),
                            lista_lotto_aq.get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "", "");

                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;

                    lastID.add(false);
                    tipoSQL.add("insert");
                    // Overwrites @id_mov for each lot so the lot link that follows attaches to
                    // this lot's movement.
                    strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                    lenghtBidimensionalArray.add(N);
                    tipo_ins[iterator][N] = "";
                    valore[iterator][N] = "";
                    iterator = iterator + 1;

                    // Single quotes in the lot code are escaped with a backslash before being
                    // passed on.
                    sqlUtil.insert_c_movimenti_lotti("@id_mov", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, lista_lotto_aq.get(i).getColumn_lotto().replace("'","\\'") + "",
                            lista_lotto_aq.get(i).getColumn_nconfez() + "", FXMLDocumentController.GLOBAL_ICQRF,
                            lista_lotto_aq.get(i).getColumn_prodottoMexal(), FXMLDocumentController.GLOBAL_CODCOMM);

                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res.toString());
                }
            }
        }

        //Se è indicato un id di invio SIAN lo associa all'operazione con la relativa data
        if (Integer.parseInt(check_idSian_aq.getText().trim()) > 0) {
            lastID.add(false);
            tipoSQL.add("update");
            boolean checked=check_idSian_aq.isSelected();
                String addstrSQL="UPDATE c_operazioni SET invio_sian_id=";
                if (checked) {
                    addstrSQL=addstrSQL+Integer.parseInt(check_idSian_aq.getText()) + ",invio_sian_data='" + LocalDate.now().toString()+"' ";
                }else{
                    if (!checked && controlIfChangeDate ==false) {
                        addstrSQL=addstrSQL+Integer.parseInt(check_idSian_aq.getText()) + ",invio_sian_data='" + LocalDate.now().toString()+"' ";
                    }else if(!checked && controlIfChangeDate ==true) {
                        addstrSQL=addstrSQL+"0,invio_sian_data='0000-00-00' ";
                    }
                }
            addstrSQL+="WHERE id=@id_oper";
            strSQL.add(addstrSQL);
            lenghtBidimensionalArray.add(N);
            tipo_ins[iterator][N] = "";
            valore[iterator][N] = "";
            iterator = iterator + 1;
        }

        //Documenti MX collegati all'operazione
        for (int i = 0; i < docsMX.size(); i++){
            // Each entry is pipe-separated as sigla|serie|numero|yyyyMMdd|tipo
            // movimento|causale|magazzino; fewer than seven parts or a short date throws. Numeric
            // fields may come as decimals, e.g. "12.0", and are floored to int.
            String[] parts = docsMX.get(i).trim().split("\\|");
            //Formato: sigla|serie|numero|data (yyyyMMdd)|tipo movimento|causale|magazzino
            String siglae = parts[0];
            int seriee = (int) Math.floor(Double.parseDouble(parts[1]));
            int numeroe = (int) Math.floor(Double.parseDouble(parts[2]));
            int causale = (int) Math.floor(Double.parseDouble(parts[5]));
            int magazzinoe = (int) Math.floor(Double.parseDouble(parts[6]));
            // The yyyyMMdd date becomes yyyy-MM-dd, e.g. 20240315 becomes 2024-03-15.
            String anno=parts[3].substring(0,4);
            String mese=parts[3].substring(4,6);
            String gg=parts[3].substring(6,8);
            String datae=anno+"-"+mese+"-"+gg;
            String tipo_mov = parts[4];
            sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,FXMLDocumentController.GLOBAL_ICQRF,"@id_oper",siglae,seriee+"",numeroe+"",datae,causale+"",magazzinoe+"","","","","","","","","","","","","","",tipo_mov,FXMLDocumentController.GLOBAL_CODCOMM);

            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator = iterator + 1;
        }

        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

        // The form is refreshed and reset only on success; on error the entered data and edit mode
        // stay in place so the user can try again.
        if (!data_select.contains("#ERR:")) {
            refreshLista();
            resetta();
            flag_modifica = false;
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }
}
