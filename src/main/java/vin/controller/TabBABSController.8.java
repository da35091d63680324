package vin.controller;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;

public class TabBABSController implements Initializable   {

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca2;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public CheckBox check_idSian;


    boolean controlIfChangeDate=false;
    public boolean flag_modifica = false;
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    List<String> docsMX = null;

    /*
        MODIFICA
     */
    int idRowSelected=0;

    /**
     * Builds one batch holding the delete (when editing), the operation, its movements, the tank
     * rows, the document links and the SIAN id update, then sends it to the server in a single
     * request. Returns true only if the reply has no "#ERR:". Every statement is appended in step
     * to tipoSQL, strSQL, lenghtBidimensionalArray and lastID, and fills one row of
     * tipo_ins/valore, so those lists and the array row index must always advance together.
     */
    public boolean insert_update(String data_operazione, String prodotto3, double qtaKg1, double qtaL1,
                                 double qtaKg2, double qtaL2, double qtaKg3, double qtaL3,
                                 String titoloalcoltot3, String titoloalcoleff3, String altre_varieta3, String note,
                                 String data_doc_giust, String num_doc_giust, String esonero_deroga, String percigp3) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        int iterator = 0;
        boolean risultato = false;
        //prendi parametri
        FXMLDocumentController.util.getParameters();

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String stringa = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;

        int size1 = table_vasca1.getItems().size();
        int size2 = table_vasca2.getItems().size();
        int size3 = table_vasca3.getItems().size();

        // These are the operation insert and the SET @id_oper line; editing adds a third row for
        // the DELETE.
        int righeBase = 2;
        if (flag_modifica) {
            righeBase = 3;
        }
        int idSianRighe = 0;
        // One row is kept for the final invio_sian_id UPDATE, which runs only when the checkbox
        // text parses to a number above zero. Non-numeric text throws NumberFormatException here.
        // This line does not trim the text, while the later check does.
        if (Integer.parseInt(check_idSian.getText())>0){
            idSianRighe = 1;
        }

        int righeVasca3 = 0;
        String stato_fisico = "";
        String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
        String unitaMisura = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
        JSONArray arraySian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        double massa = 0.00;
        double volume_nominale = 0.00;
        // Only the last element of the SIAN array counts. An empty array leaves massa at 0 and
        // stato_fisico empty.
        for (int j = 0; j < arraySian.length(); j++) {
            JSONObject obj = arraySian.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }

        // && binds tighter than ||, so a unit of "l" qualifies whatever the massa, and "kg"
        // qualifies only with massa > 0. This same test is repeated below when rows are emitted.
        // Both places must agree, or the row count goes wrong.
        if (massa > 0.00 && unitaMisura.toLowerCase().equals("kg") || unitaMisura.toLowerCase().equals("l")) {
            // Final product: its movement plus SET @id_mov, plus one tank row per line of the
            // third table. For example, 4 tanks give 6 rows.
            righeVasca3 =righeVasca3+2+size3;
        } else {
            righeVasca3 = righeVasca3+2;
        }

        int righeVasca1 = 0;
        for (int i = 0; i < size1; i++) {
            //per lo stato fisico
            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
            unitaMisura = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
            arraySian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.00;
            volume_nominale = 0.00;
            for (int j = 0; j < arraySian.length(); j++) {
                JSONObject obj = arraySian.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            if (massa > 0.00 && unitaMisura.toLowerCase().equals("kg") || unitaMisura.toLowerCase().equals("l")) {
                // Each source line gives its movement, SET @id_mov and one tank row. Otherwise it
                // gives only the first two.
                righeVasca1 = righeVasca1+3;
            } else {
                righeVasca1 = righeVasca1+2;
            }
        }
        int righeVasca2 = 0;


        for (int i = 0; i < size2; i++) {
            //per lo stato fisico
            stato_fisico = "";
            categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(table_vasca2.getItems().get(i).getColumn_prodotto());
            unitaMisura = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_vasca2.getItems().get(i).getColumn_prodotto());
            arraySian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.00;
            volume_nominale = 0.00;
            for (int j = 0; j < arraySian.length(); j++) {
                JSONObject obj = arraySian.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            if (massa > 0.00 && unitaMisura.toLowerCase().equals("kg") || unitaMisura.toLowerCase().equals("l")) {
                righeVasca2 = righeVasca2+3;
            } else {
                righeVasca2 = righeVasca2+2;
            }
        }

        // This count must equal the number of iterator increments below. A row added below without
        // a matching term here overflows tipo_ins/valore with ArrayIndexOutOfBoundsException; an
        // extra term leaves null rows in the batch. docsMX must be set before this call, or this
        // line throws NullPointerException.
        int totaleRighe = (righeVasca2 + righeBase +docsMX.size()+idSianRighe+righeVasca1+righeVasca3);


        tipo_ins = new String[totaleRighe][35];
        valore = new String[totaleRighe][35];

        //MODIFICA
        if (flag_modifica) {
            // When editing, the old operation is deleted first and then inserted again as new, so
            // it gets a fresh id.
            strSQL.add("DELETE FROM c_operazioni WHERE id="+idRowSelected );
            tipoSQL.add("delete");
            lastID.add(false);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            lenghtBidimensionalArray.add(0);
            iterator++;
        }

        //AGGIUNGO OPERAZIONE
        FXMLDocumentController.sqlUtil.insert_c_operazioni(
                FXMLDocumentController.GLOBAL_AZIENDA,
                FXMLDocumentController.GLOBAL_SOTTOAZZ,
                FXMLDocumentController.GLOBAL_ICQRF,
                "BA", //costante per identificare il tipo di operazione
                data_operazione, //data
                "0", //MX_NUM
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "0", //MX
                FXMLDocumentController.GLOBAL_CODCOMM,
                esonero_deroga, //ESONERO
                note, //NOTE
                "1", //ESEGUITO
                "", //DATA ESECUZIONE
                data_doc_giust,//DATA DOCUMENTO GIUSTIFICATIVO
                num_doc_giust,//NUM DOCUMENTO GIUSTIFICATIVO
                "0" //flg_delete
        );
        // The sqlUtil fields hold only the output of the insert_ call just made. They must be
        // copied before the next insert_ call replaces them.
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator = iterator + 1;

        //SETTO ID OPERAZIONE
        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator = iterator + 1;

        //AGGIUNGO MOVIMENTI
        String cod_prod_mx = "";
        String resMX = "";
        //aggiungo movimento su vasca1 per ogni vino preso
        String tenore_zucchero="";
        String data_ido1 = "";
        Date dataIdo;
        CodiceDescrizione enteCert;
        String ente1 ="";
        String num_prot1 = "";
        int flg_invio = 0;

        for (int k = 0; k < size1; k++) {
            String prodotto1 = table_vasca1.getItems().get(k).getColumn_prodotto();

            resMX = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            // On "#ERR" the code keeps the MX code of the product handled before, not an empty
            // one. A literal "null" text is stripped.
            if (!resMX.equals("#ERR")) {
                cod_prod_mx = resMX.replace("null", "");
            }
            //per lo stato fisico
            stato_fisico = "";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            unitaMisura = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            arraySian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.00;
            volume_nominale = 0.00;
            for (int j = 0; j < arraySian.length(); j++) {
                JSONObject obj = arraySian.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            tenore_zucchero="";
            if (table_vasca1.getItems().get(k).getColumn_tenorezucchero()!=null){
                CodiceDescrizione codiceTenore =table_vasca1.getItems().get(k).getColumn_tenorezucchero();
                tenore_zucchero = codiceTenore.getCodice();
            }

            data_ido1 = "";
            dataIdo = table_vasca1.getItems().get(k).getColumn_dataido();
            if (dataIdo!=null){
                // IDO date sent as yyyy-MM-dd. A missing date is sent as an empty string.
                data_ido1 = new SimpleDateFormat("yyyy-MM-dd").format(dataIdo);
            }
            enteCert = table_vasca1.getItems().get(k).getColumn_entecert();
            ente1 = "";
            if (enteCert!=null){
                ente1 = enteCert.getDescrizione();
            }

            num_prot1 = table_vasca1.getItems().get(k).getColumn_numprot();
            FXMLDocumentController.sqlUtil.insert_c_movimenti(
                    FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper", //ID OPERAZIONE
                    "S", //MOVIMENTO
                    prodotto1, //codice prodotto
                    num_prot1,//num prot doc accompagnamento
                    ente1, //ente certificatore
                    data_ido1, //DATA IDO
                    "0", //progressivo
                    -1.0*table_vasca1.getItems().get(k).getColumn_qtaKg()+"", //QTa padre KG
                    -1.0*table_vasca1.getItems().get(k).getColumn_qtaL()+"", //QTa padre L
                    stato_fisico, //STATO FISICO
                    FXMLDocumentController.GLOBAL_ICQRF, //ICQRF
                    "B", //TIPO MOV
                    "0",  //ESTERO
                    FXMLDocumentController.GLOBAL_CODCOMM, //COD COMM
                    cod_prod_mx+"", //MXCODE
                    "", //INT_ID
                    table_vasca1.getItems().get(k).getColumn_percigp(),
                    table_vasca1.getItems().get(k).getColumn_titoloalcoltot(),
                    table_vasca1.getItems().get(k).getColumn_titoloalcolpot(),
                    table_vasca1.getItems().get(k).getColumn_titoloalcoleff(),
                    tenore_zucchero,
                    table_vasca1.getItems().get(k).getColumn_gradoacidita(),
                    table_vasca1.getItems().get(k).getColumn_montegradi(),
                    "",
                    "",
                    /*altre_varieta*/table_vasca1.getItems().get(k).getColumn_altrevarieta()
            );

            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator = iterator + 1;

            //SETTO ID MOV
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator = iterator + 1;


            // This must match the counting test above, since it decides whether the third row
            // counted per line is emitted.
            if (massa > 0.00 && unitaMisura.toLowerCase().equals("kg") || unitaMisura.toLowerCase().equals("l")) {
                flg_invio = 0;
                if (table_vasca1.getItems().get(k).getColumn_invio()){
                    flg_invio = 1;
                }

                // Tank movement quantity in litres only, negative for the source tank.
                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(
                        FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_mov",
                        table_vasca1.getItems().get(k).getColumn_id()+"",
                        "0",
                        "BA", //costante per identificare il tipo di operazione
                        prodotto1,
                        -1.0*table_vasca1.getItems().get(k).getColumn_qtaL()+"",
                        FXMLDocumentController.GLOBAL_ICQRF,
                        FXMLDocumentController.GLOBAL_CODCOMM,
                        flg_invio+""
                );
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }

        }

        //aggiungo movimento su vasca2 per ogni vino preso
        for (int k = 0; k < size2; k++) {
            String prodotto1 = table_vasca2.getItems().get(k).getColumn_prodotto();
            resMX = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            if (!resMX.equals("#ERR")) {
                cod_prod_mx = resMX.replace("null", "");
            }
            //per lo stato fisico
            stato_fisico = "";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            unitaMisura = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            arraySian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.00;
            volume_nominale = 0.00;
            for (int j = 0; j < arraySian.length(); j++) {
                JSONObject obj = arraySian.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // Second-table lines are recorded with movement type "I1" and no document, IDO or
            // sugar data. The first table uses "B".
            FXMLDocumentController.sqlUtil.insert_c_movimenti(
                    FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper", //ID OPERAZIONE
                    "S", //MOVIMENTO
                    prodotto1, //codice prodotto
                    "",//num prot doc accompagnamento
                    "", //ente certificatore
                    "", //DATA IDO
                    "0", //progressivo
                    -1.0*table_vasca2.getItems().get(k).getColumn_qtaKg()+"", //QTa padre KG
                    -1.0*table_vasca2.getItems().get(k).getColumn_qtaL()+"", //QTa padre L
                    stato_fisico, //STATO FISICO
                    FXMLDocumentController.GLOBAL_ICQRF, //ICQRF
                    "I1", //TIPO MOV
                    "0",  //ESTERO
                    FXMLDocumentController.GLOBAL_CODCOMM, //COD COMM
                    cod_prod_mx+"", //MXCODE
                    "", //INT_ID
                    table_vasca2.getItems().get(k).getColumn_percigp(),
                    table_vasca2.getItems().get(k).getColumn_titoloalcoltot(),
                    table_vasca2.getItems().get(k).getColumn_titoloalcolpot(),
                    table_vasca2.getItems().get(k).getColumn_titoloalcoleff(),
                    "",
                    table_vasca2.getItems().get(k).getColumn_gradoacidita(),
                    table_vasca2.getItems().get(k).getColumn_montegradi(),
                    "",
                    "",
                    /*altre_varieta*/table_vasca2.getItems().get(k).getColumn_altrevarieta()
            );

            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator = iterator + 1;

            //SETTO ID MOV
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator = iterator + 1;

            if (massa > 0.00 && unitaMisura.toLowerCase().equals("kg") || unitaMisura.toLowerCase().equals("l")) {
                flg_invio = 0;
                if (table_vasca2.getItems().get(k).getColumn_invio()){
                    flg_invio = 1;
                }

                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(
                        FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_mov",
                        table_vasca2.getItems().get(k).getColumn_id()+"",
                        "0",
                        "BA", //costante per identificare il tipo di operazione
                        prodotto1,
                        -1.0*table_vasca2.getItems().get(k).getColumn_qtaL()+"",
                        FXMLDocumentController.GLOBAL_ICQRF,
                        FXMLDocumentController.GLOBAL_CODCOMM,
                        flg_invio+""
                );
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }

        }

        //prendo il codice prodotto MX
        resMX = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);
        if (!resMX.equals("#ERR")) {
            cod_prod_mx = resMX.replace("null", "");
        }
        //per lo stato fisico
        stato_fisico = "";
        categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
        unitaMisura = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
        arraySian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        massa = 0.00;
        volume_nominale = 0.00;
        for (int j = 0; j < arraySian.length(); j++) {
            JSONObject obj = arraySian.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }

        //movimento di carico del prodotto finale
        FXMLDocumentController.sqlUtil.insert_c_movimenti(
                FXMLDocumentController.GLOBAL_AZIENDA,
                FXMLDocumentController.GLOBAL_SOTTOAZZ,
                "@id_oper", //ID OPERAZIONE
                "C", //MOVIMENTO
                prodotto3, //codice prodotto
                "",//num prot doc accompagnamento
                "", //ente certificatore
                "", //DATA IDO
                "0", //progressivo
                qtaKg3+"", //QTa padre KG
                qtaL3+"", //QTa padre L
                stato_fisico, //STATO FISICO
                FXMLDocumentController.GLOBAL_ICQRF, //ICQRF
                "F", //TIPO MOV
                "0",  //ESTERO
                FXMLDocumentController.GLOBAL_CODCOMM, //COD COMM
                cod_prod_mx, //MXCODE
                "", //INT_ID
                percigp3,
                titoloalcoltot3,
                "",
                titoloalcoleff3,
                "",
                "",
                "",
                "",
                "",
                altre_varieta3
        );
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator = iterator + 1;

        //SETTO ID MOV
        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator = iterator + 1;
        /*MuovoMovAVasca*/

        if (massa > 0.00 && unitaMisura.toLowerCase().equals("kg") || unitaMisura.toLowerCase().equals("l")) {
            // Loops over size3, taken from table_vasca3, but reads lista_3, so the two must hold
            // the same rows in the same order.
            for (int i = 0; i < size3; i++) {
                flg_invio=0;
                if (lista_3.get(i).getColumn_invio()){
                    flg_invio=1;
                }

                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(
                        FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_mov",
                        lista_3.get(i).getColumn_id()+"",
                        "0",
                        "BA", //costante per identificare il tipo di operazione
                        prodotto3,
                        lista_3.get(i).getColumn_qtaL()+"",
                        FXMLDocumentController.GLOBAL_ICQRF,
                        FXMLDocumentController.GLOBAL_CODCOMM,
                        flg_invio+""
                );
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }
        }

        //aggiongo i movimenti derivati dei documenti di giustificazione movimenti
        for (int i=0;i<docsMX.size();i++){
            // Each entry is pipe-separated: sigla, serie, numero, date, tipo_mov, causale,
            // magazzino. Fewer than 7 fields throws ArrayIndexOutOfBoundsException.
            String[] campi = docsMX.get(i).trim().split("\\|");
            String sigla =campi[0];
            // Numeric fields may arrive as decimals and are floored. For example, "12.0" gives 12.
            int serie = (int) Math.floor(Double.parseDouble(campi[1]));
            int numero = (int) Math.floor(Double.parseDouble(campi[2]));
            int causale = (int) Math.floor(Double.parseDouble(campi[5]));
            int magazzino = (int) Math.floor(Double.parseDouble(campi[6]));
            //data nel formato aaaammgg
            String anno = campi[3].substring(0,4);
            String mese = campi[3].substring(4,6);
            String gg = campi[3].substring(6,8);
            String data = anno+"-"+mese+"-"+gg;
            String tipo_mov = campi[4];
            FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "@id_oper",
                    sigla,
                    serie+"",
                    numero+"",
                    data,
                    causale+"",
                    magazzino+"",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    tipo_mov,
                    FXMLDocumentController.GLOBAL_CODCOMM);

            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator = iterator + 1;
        }

        //CONTROLLO IDSIAN PER NUOVO NUMERO
        if (Integer.parseInt(check_idSian.getText().trim())>0){
            lastID.add(false);
            tipoSQL.add("update");

            boolean selezionato = check_idSian.isSelected();
            String sqlUpdate = "UPDATE c_operazioni SET invio_sian_id=";
            // Ticked, or unticked without a date change: stores the number with today's date as
            // ISO yyyy-MM-dd.
            if (selezionato){
                sqlUpdate = sqlUpdate +
                        Integer.parseInt(check_idSian.getText())+
                        ",invio_sian_data='"+
                        LocalDate.now().toString()+
                        "' ";
            } else if (!selezionato && controlIfChangeDate == false){
                sqlUpdate = sqlUpdate +
                        Integer.parseInt(check_idSian.getText())+
                        ",invio_sian_data='"+
                        LocalDate.now().toString()+
                        "' ";
            } else if (!selezionato && controlIfChangeDate == true){
                // Unticked after a date change: the SIAN id is reset to 0 with a zero date.
                sqlUpdate = sqlUpdate +
                        "0,invio_sian_data='0000-00-00' ";
            }
            sqlUpdate = sqlUpdate +
                    "WHERE id=@id_oper";
            strSQL.add(sqlUpdate);
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator = iterator + 1;

        }


        // "ON" is passed with the parallel lists, which must all be the same length and in
        // execution order.
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);

        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

        // Only on success is the form reset and editing mode left. On error, all fields stay as
        // they were, so the user can resubmit.
        if (!data_select.contains("#ERR:")) {
            this.resetta();
            editText_prodotto3.setEditable(true);
            this.clearCampi();
            flag_modifica = false;

            this.refreshLista();
            risultato=true;
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        return risultato;
    }


}
