package vin.controller;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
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
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompletaImbottigliato;
import vin.Class.ColumnTablePoolSimple;

public class TabDERIController implements Initializable {

    List<String> docsMX = null;

    /**
     * Builds every statement of a DR operation into parallel lists and sends them to the server in
     * one dbInteraction request. Nothing is written until the final request. The early returns on
     * #ERR therefore leave the database untouched and show no message. docsMX must be set before
     * the call, because its size is read to size the arrays.
     */
    private void insert_update(String data_oper, String tipovinoS, String tipovinoC, String capacitaS, String capacitaC, String stato_fisicoS, String stato_fisicoC, String num_protS, String ente_certS, String data_idoS, double qtaS, double qtaC, String num_protC, String ente_certC, String data_idoC, String note, String esonero_deroga, String data_doc_giust, String num_doc_giust, String titolo_alcol_totS, String titolo_alcol_potS, String titolo_alcol_effS, String titolo_alcol_totC, String titolo_alcol_potC, String titolo_alcol_effC, String perc_igpS, String perc_igpC, String tenore_zuccheroS, String tenore_zuccheroC) throws JSONException, IOException, FileNotFoundException, URISyntaxException {

        HashMap map = FXMLDocumentController.util.getParameters();
        // The result is discarded. The call still throws if the parameter is missing from the map.
        Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "", data_select = "";
        String tipo_ins[][] = null;
        String valore[][] = null;
        int iterator = 0;

        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lenghtBidimensionalArray = new ArrayList<>();
        lastID = new ArrayList<>();
        String categoriaS = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(tipovinoS);
        String umS = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoriaS);
        int countS = 0;
        double massaS = 0.;
        // A litre product, or a non-litre product with a positive density, reserves 3 rows per
        // vessel. A product without density reserves 1. The vessel rows themselves are only
        // written for "l", or for "kg" with a positive density.
        if (umS.toLowerCase().equals("l")) {
            countS += 3;
        } else {
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(tipovinoS);
            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            // If the JSON array holds several entries, the last sian_massa_volumica wins. If the
            // array is empty, the mass stays 0 and the product counts as mass without density.
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                massaS = obj.getDouble("sian_massa_volumica");
            }
            if (massaS > 0) {
                countS += 3;
            } else {
                countS += 1;
            }

        }
        int countC = 0;
        double massaC = 0.;
        String categoriaC = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(tipovinoC);
        String umC = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoriaC);
        if (umC.toLowerCase().equals("l")) {
            countC += 3;
        } else {
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(tipovinoC);
            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                massaC = obj.getDouble("sian_massa_volumica");
            }
            if (massaC > 0) {
                countC += 3;
            } else {
                countC += 1;
            }
        }

        HashMap lis = FXMLDocumentController.util.getParameters();

        // Results are discarded. A missing key makes toString throw here, before any statement is
        // built.
        lis.get("MEXAL_COLLEGAMENTO").toString();
        lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        int val = 0;
        int countcheck = 0;
        // The checkbox text must parse as an integer. Any value above 0 reserves the extra SIAN
        // update row added near the end.
        if (Integer.parseInt(check_idSian_deri.getText().toString().trim()) > 0) {
            countcheck = 1;
        }
        int tru = 0;
        if (flag_modifica) {
            tru = 3;
        } else {
            tru = 2;
        }
        // Row count for the batch arrays. tru covers the operation insert and the SET @id_oper
        // row, plus the DELETE row when editing. countcheck adds the SIAN update row. Each lot
        // reserves 4 rows: movement, SET @id_mov, lot and tags. Each vessel reserves countS or
        // countC rows. Each docsMX entry reserves one. Example: new operation, SIAN id 0, one
        // unload lot, litre product with two unload vessels, no load side and no documents gives 2
        // + 0 + 3*2 + 4 = 12 rows.
        val = tru + countcheck + (countS * lista_table_vascaS_deri.size()) + (lista_table_vascaC_deri.size() * countC) + (lista_table_lottoS_deri.size() * 4) + (lista_table_lottoC_deri.size() * 4) + docsMX.size();
        tipo_ins = new String[val][35];
        valore = new String[val][35];
        //IF MODIFICA
        if (flag_modifica) {
            // When editing, the old operation row is deleted first, in the same batch as the new
            // inserts.
            strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
            tipoSQL.add("delete");
            lastID.add(false);
            // Every statement takes one slot in strSQL, tipoSQL, lastID and
            // lenghtBidimensionalArray, plus one row in tipo_ins and valore. Statements without
            // parameters still consume a row with an empty first cell. This keeps all the
            // collections aligned by index.
            tipo_ins[iterator][0] = ""; //separatore
            valore[iterator][0] = "";
            lenghtBidimensionalArray.add(0);
            iterator++;
        }
        //OPERAZIONE
        FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "DR",
                data_oper,
                "0", "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "",
                "0", FXMLDocumentController.GLOBAL_CODCOMM, esonero_deroga,
                note, "1", "", data_doc_giust, num_doc_giust, "0");
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;
        //ID Operazione
        lastID.add(false);
        tipoSQL.add("insert");
        // Must come right after the operation insert. LAST_INSERT_ID() then returns the new
        // c_operazioni id, and every later movement and document row refers to it through
        // @id_oper.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = ""; //separatore
        valore[iterator][0] = "";
        iterator++;

        for (int i = 0; i < lista_table_lottoS_deri.size(); i++) {
            //-------------------------------INSERISCO MOVIMENTI DI SCARICO--------------------------------
            //Inserisco il movimento
            azienda = FXMLDocumentController.GLOBAL_AZIENDA;
            sotto_az = FXMLDocumentController.GLOBAL_SOTTOAZZ;
            id_oper = "@id_oper";
            tipo_mov = "S";
            prodotto = tipovinoS;
            num_prot_ido = num_protS;
            n_confez = lista_table_lottoS_deri.get(i).getColumn_qta() + "";
            volume = capacitaS + "";
            // Unload quantities are stored as negative values: bottles times capacity. Example: 6
            // bottles at capacita 0.75 give qta and litri of -4.5. capacitaS must parse as a
            // double, or a NumberFormatException aborts before anything is sent.
            qta = (-1.0 * (lista_table_lottoS_deri.get(i).getColumn_qta() * (Double.parseDouble(capacitaS)))) + "";

            litri = (-1.0 * (lista_table_lottoS_deri.get(i).getColumn_qta() * (Double.parseDouble(capacitaS)))) + "";
            stato_fisico = stato_fisicoS;
            icqrf = FXMLDocumentController.GLOBAL_ICQRF;
            prod_stato = "B";
            ente_cert = ente_certS;
            data_ido = data_idoS;
            cod_committente = FXMLDocumentController.GLOBAL_CODCOMM;
            titolo_alcol_tot = titolo_alcol_totS;
            titolo_alcol_pot = titolo_alcol_potS;
            titolo_alcol_eff = titolo_alcol_effS;
            perc_igp = perc_igpS;
            tenore_zucchero = tenore_zuccheroS;
            cod_prod_mx = lista_table_lottoS_deri.get(i).getColumn_prodottomexal();

            FXMLDocumentController.sqlUtil.insert_c_movimenti(azienda, sotto_az, id_oper, tipo_mov, prodotto,
                    num_prot_ido, ente_cert, data_ido, volume, qta, litri,
                    stato_fisico, icqrf, prod_stato, n_confez, cod_committente, cod_prod_mx,
                    gg_invecchiamento, perc_igp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, tenore_zucchero, "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            //ID movimento
            lastID.add(false);
            tipoSQL.add("insert");
            // @id_mov is overwritten by every movement. The lot and tag inserts that use it must
            // therefore stay between this SET and the next movement insert.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = ""; //separatore
            valore[iterator][0] = "";
            iterator++;

            //Inserisco il lotto
            FXMLDocumentController.sqlUtil.insert_c_movimenti_lotti("@id_mov", azienda, sotto_az, lista_table_lottoS_deri.get(i).getColumn_lotto(), (-1.0 * lista_table_lottoS_deri.get(i).getColumn_qta()) + "", icqrf, cod_prod_mx, cod_committente);
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            // Tags are written only when the lot has a series. Empty tot, from and to values are
            // stored as "0".
            if (!(lista_table_lottoS_deri.get(i).getColumn_serie().equals(""))) {
                //Inserisco fascette
                azienda = FXMLDocumentController.GLOBAL_AZIENDA;
                sotto_az = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                id_ido = "0";
                id_mov = "@id_mov";
                prodotto = tipovinoS;
                cod_lotto = lista_table_lottoS_deri.get(i).getColumn_lotto();
                data_mov = data_oper;
                fascette_serie = lista_table_lottoS_deri.get(i).getColumn_serie();
                fascette_tot = lista_table_lottoS_deri.get(i).getColumn_tot();
                fascette_da = lista_table_lottoS_deri.get(i).getColumn_da();
                fascette_a = lista_table_lottoS_deri.get(i).getColumn_a();
                icqrf = FXMLDocumentController.GLOBAL_ICQRF;
                capacita = capacitaS;
                cod_committente = FXMLDocumentController.GLOBAL_CODCOMM;
                if (fascette_a.equals("")) {
                    fascette_a = "0";
                }
                if (fascette_da.equals("")) {
                    fascette_da = "0";
                }
                if (fascette_tot.equals("")) {
                    fascette_tot = "0";
                }
                FXMLDocumentController.sqlUtil.insert_c_movimenti_etic(azienda, sotto_az, id_ido, id_mov, prodotto, cod_lotto,
                        data_mov, fascette_serie, fascette_tot, fascette_da, fascette_a, icqrf, capacita, cod_committente);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }

        }
        //Inoltro movimento sfuso
        if (stato_fisicoS.equals("1") || stato_fisicoS.equals("")) {
            String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(tipovinoS);
            String cod_prod_mx = "";
            // "#ERR" from the product lookup ends the method without sending anything.
            if (res.equals("#ERR")) {
                return;
            } else {
                cod_prod_mx = res;
            }
            //Inserisco il movimento
            azienda = FXMLDocumentController.GLOBAL_AZIENDA;
            sotto_az = FXMLDocumentController.GLOBAL_SOTTOAZZ;
            id_oper = "@id_oper";
            tipo_mov = "S";
            prodotto = tipovinoS;
            num_prot_ido = num_protS;
            // A bulk movement has no packages. Its quantity is the unload total qtaS, made
            // negative.
            n_confez = "0";
            volume = capacitaS + "";
            qta = (-1.0 * qtaS) + "";
            litri = (-1.0 * qtaS) + "";
            stato_fisico = stato_fisicoS;
            icqrf = FXMLDocumentController.GLOBAL_ICQRF;
            prod_stato = "B";
            ente_cert = ente_certS;
            data_ido = data_idoS;
            cod_committente = FXMLDocumentController.GLOBAL_CODCOMM;
            titolo_alcol_tot = titolo_alcol_totS;
            titolo_alcol_pot = titolo_alcol_potS;
            titolo_alcol_eff = titolo_alcol_effS;
            perc_igp = perc_igpS;
            tenore_zucchero = tenore_zuccheroS;
            FXMLDocumentController.sqlUtil.insert_c_movimenti(azienda, sotto_az, id_oper, tipo_mov, prodotto,
                    num_prot_ido, ente_cert, data_ido, volume, qta, litri,
                    stato_fisico, icqrf, prod_stato, n_confez, cod_committente, cod_prod_mx,
                    gg_invecchiamento, perc_igp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, tenore_zucchero, "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            //ID movimento
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = ""; //separatore
            valore[iterator][0] = "";
            iterator++;

            if (umS.toLowerCase().equals("l") || (umS.toLowerCase().equals("kg") && massaS > 0)) {
                for (int i = 0; i < lista_table_vascaS_deri.size(); i++) {
                    int flg_invio_sian = 0;
                    if (lista_table_vascaS_deri.get(i).getColumn_invio()) {
                        flg_invio_sian = 1;
                    }
                    // Vessel quantities are negated for unload, and the send flag is stored as 1
                    // or 0 from the checkbox column.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(azienda, sotto_az, "@id_mov", lista_table_vascaS_deri.get(i).getColumn_id() + "", "0", "DR", prodotto, (-1.0 * lista_table_vascaS_deri.get(i).getColumn_qtaL()) + "", icqrf, cod_committente, flg_invio_sian + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }
            }
        }

        // The load side mirrors the unload side with positive quantities and product state "F"
        // instead of "B".
        for (int i = 0; i < lista_table_lottoC_deri.size(); i++) {
            //-------------------------------INSERISCO MOVIMENTI DI carico su deposito--------------------------------
            //Inserisco il movimento
            azienda = FXMLDocumentController.GLOBAL_AZIENDA;
            sotto_az = FXMLDocumentController.GLOBAL_SOTTOAZZ;
            id_oper = "@id_oper";
            tipo_mov = "C";
            prodotto = tipovinoC;
            num_prot_ido = num_protC;
            n_confez = lista_table_lottoC_deri.get(i).getColumn_qta() + "";
            volume = capacitaC + "";
            qta = (lista_table_lottoC_deri.get(i).getColumn_qta() * (Double.parseDouble(capacitaC))) + "";

            litri = (lista_table_lottoC_deri.get(i).getColumn_qta() * (Double.parseDouble(capacitaC))) + "";
            stato_fisico = stato_fisicoC;
            icqrf = FXMLDocumentController.GLOBAL_ICQRF;
            prod_stato = "F";
            ente_cert = ente_certC;
            data_ido = data_idoC;
            cod_committente = FXMLDocumentController.GLOBAL_CODCOMM;
            titolo_alcol_tot = titolo_alcol_totC;
            titolo_alcol_pot = titolo_alcol_potC;
            titolo_alcol_eff = titolo_alcol_effC;
            cod_lotto = lista_table_lottoC_deri.get(i).getColumn_lotto();
            perc_igp = perc_igpC;
            tenore_zucchero = tenore_zuccheroC;
            cod_prod_mx = lista_table_lottoC_deri.get(i).getColumn_prodottomexal();

            FXMLDocumentController.sqlUtil.insert_c_movimenti(azienda, sotto_az, id_oper, tipo_mov, prodotto,
                    num_prot_ido, ente_cert, data_ido, volume, qta, litri,
                    stato_fisico, icqrf, prod_stato, n_confez, cod_committente, cod_prod_mx,
                    gg_invecchiamento, perc_igp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, tenore_zucchero, "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            //ID movimento
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = ""; //separatore
            valore[iterator][0] = "";
            iterator++;

            //Inserisco il lotto
            FXMLDocumentController.sqlUtil.insert_c_movimenti_lotti("@id_mov", azienda, sotto_az, lista_table_lottoC_deri.get(i).getColumn_lotto(), n_confez, icqrf, cod_prod_mx, cod_committente);
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            if (!(lista_table_lottoC_deri.get(i).getColumn_serie().equals(""))) {
                //Inserisco le fascette
                azienda = FXMLDocumentController.GLOBAL_AZIENDA;
                sotto_az = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                id_ido = "0";
                id_mov = "@id_mov";
                // The tag row on the load side uses the unload product and capacity.
                prodotto = tipovinoS;
                cod_lotto = lista_table_lottoC_deri.get(i).getColumn_lotto();
                data_mov = data_oper;
                fascette_serie = lista_table_lottoC_deri.get(i).getColumn_serie();
                fascette_tot = lista_table_lottoC_deri.get(i).getColumn_tot();
                fascette_da = lista_table_lottoC_deri.get(i).getColumn_da();
                fascette_a = lista_table_lottoC_deri.get(i).getColumn_a();
                icqrf = FXMLDocumentController.GLOBAL_ICQRF;
                capacita = capacitaS;
                cod_committente = FXMLDocumentController.GLOBAL_CODCOMM;
                if (fascette_a.equals("")) {
                    fascette_a = "0";
                }
                if (fascette_da.equals("")) {
                    fascette_da = "0";
                }
                if (fascette_tot.equals("")) {
                    fascette_tot = "0";
                }
                FXMLDocumentController.sqlUtil.insert_c_movimenti_etic(azienda, sotto_az, id_ido, id_mov, prodotto, cod_lotto, data_mov, fascette_serie, fascette_tot, fascette_da, fascette_a, icqrf, capacita, cod_committente);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                // toArray with a sized array keeps that array when the list fits. Unused trailing
                // cells stay null.
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[25]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[25]);
                iterator++;

            }

        }

        //Inoltro movimento sfuso
        if (stato_fisicoC.equals("1") || stato_fisicoC.equals("")) {
            String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(tipovinoC);
            String cod_prod_mx = "";
            if (res.equals("#ERR")) {
                return;
            } else {
                cod_prod_mx = res;
            }
            //Inserisco il movimento
            azienda = FXMLDocumentController.GLOBAL_AZIENDA;
            sotto_az = FXMLDocumentController.GLOBAL_SOTTOAZZ;
            id_oper = "@id_oper";
            tipo_mov = "C";
            prodotto = tipovinoC;
            num_prot_ido = num_protC;
            n_confez = "0";
            volume = capacitaC + "";
            qta = qtaC + "";
            litri = qtaC + "";
            stato_fisico = stato_fisicoC;
            icqrf = FXMLDocumentController.GLOBAL_ICQRF;
            prod_stato = "F";
            ente_cert = ente_certC;
            data_ido = data_idoC;
            cod_committente = FXMLDocumentController.GLOBAL_CODCOMM;
            titolo_alcol_tot = titolo_alcol_totC;
            titolo_alcol_pot = titolo_alcol_potC;
            titolo_alcol_eff = titolo_alcol_effC;
            perc_igp = perc_igpC;
            tenore_zucchero = tenore_zuccheroC;
            FXMLDocumentController.sqlUtil.insert_c_movimenti(azienda, sotto_az, id_oper, tipo_mov, prodotto,
                    num_prot_ido, ente_cert, data_ido, volume, qta, litri,
                    stato_fisico, icqrf, prod_stato, n_confez, cod_committente, cod_prod_mx,
                    gg_invecchiamento, perc_igp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, tenore_zucchero, "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            //ID movimento
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = ""; //separatore
            valore[iterator][0] = "";
            iterator++;

            if (umC.toLowerCase().equals("l") || (umC.toLowerCase().equals("kg") && massaC > 0)) {
                for (int i = 0; i < lista_table_vascaC_deri.size(); i++) {
                    int flg_invio_sian = 0;
                    if (lista_table_vascaC_deri.get(i).getColumn_invio()) {
                        flg_invio_sian = 1;
                    }
                    // Load vessel quantities are stored as positive values.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(azienda, sotto_az, "@id_mov", lista_table_vascaC_deri.get(i).getColumn_id() + "", "0", "DR", prodotto, lista_table_vascaC_deri.get(i).getColumn_qtaL() + "", icqrf, cod_committente, flg_invio_sian + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }
            }
        }

        // Sets the SIAN id and date on the new operation through @id_oper, so it must come after
        // the SET of @id_oper. When the box is checked, or the date was not changed, the typed id
        // and today's ISO date are stored. When the box is unchecked and the date changed, both
        // are reset to 0 and the zero date.
        if (Integer.parseInt(check_idSian_deri.getText().trim()) > 0) {
            //Aggiorna l'id e la data di invio SIAN dell'operazione
            lastID.add(false);
            tipoSQL.add("update");
            boolean er = check_idSian_deri.isSelected();
            String hj = "UPDATE c_operazioni SET invio_sian_id=";
            if (er) {
                hj += Integer.parseInt(check_idSian_deri.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
            } else if (!er && !controlIfChangeDate) {
                hj += Integer.parseInt(check_idSian_deri.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";

            } else if (!er && controlIfChangeDate) {
                hj += "0,invio_sian_data='0000-00-00' ";
            }
            hj += "WHERE id=" + "@id_oper";
            strSQL.add(hj);
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = ""; //separatore
            valore[iterator][0] = "";
            iterator++;
        }

        //------- Documenti MEXAL
        for (int i = 0; i < docsMX.size(); i++) {
            // Each document string is pipe-separated. Field 0 is the code and fields 1, 2, 5 and 6
            // are numbers, floored to int, so "3.0" becomes 3. Field 3 starts with yyyyMMdd, which
            // is reformatted to yyyy-MM-dd. Field 4 is the movement type. Fewer than 7 fields, or
            // a date shorter than 8 characters, throws before the request is sent.
            String campi[] = docsMX.get(i).trim().split("\\|");
            String sigla = campi[0];
            int serie = (int) Math.floor(Double.parseDouble(campi[1]));
            int numero = (int) Math.floor(Double.parseDouble(campi[2]));
            int causale = (int) Math.floor(Double.parseDouble(campi[5]));
            int magazzino = (int) Math.floor(Double.parseDouble(campi[6]));
            String anno = campi[3].substring(0, 4);
            String mese = campi[3].substring(4, 6);
            String gg = campi[3].substring(6, 8);
            String data = anno + "-" + mese + "-" + gg;
            String tipo_mov = campi[4];
            FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "@id_oper", sigla, serie + "", numero + "", data, causale + "", magazzino + "", "", "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
        }
        //**********SEND REQUEST****//
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        // A reply containing "#ERR:" is shown as an error and the form is kept. Any other reply
        // clears the form, re-enables both product fields, reloads the list and leaves edit mode.
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (data_select.contains("#ERR:")) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        } else {
            resetta();
            editText_prodottoS_deri.setEditable(true);
            editText_prodottoC_deri.setEditable(true);
            invisibleVBoxDeri();
            refreshLista();
            flag_modifica = false;
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        }
    }

    /**
     * Reloads the DR operations. The negated WBS_SHOW_LISTE_OPERAZIONI is passed as the second
     * argument, and the table is rebound to the new list.
     */
    public void refreshLista() throws JSONException {

        lista_operazioni.clear();
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("DR", -WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);

    }

    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

    /**
     * Read only by the SIAN update. When true and the box is unchecked, the stored SIAN id and
     * date are cleared.
     */
    boolean controlIfChangeDate = false;
    @FXML
    public CheckBox check_idSian_deri;

    @FXML
    public TextField editText_prodottoS_deri;
    @FXML
    public TextField editText_prodottoC_deri;
    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;

    public ObservableList<ColumnTablePoolCompletaImbottigliato> lista_table_lottoS_deri = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompletaImbottigliato> lista_table_lottoC_deri = FXCollections.observableArrayList();

    public ObservableList<ColumnTablePoolSimple> lista_table_vascaS_deri = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolSimple> lista_table_vascaC_deri = FXCollections.observableArrayList();
    /**
     * True while an existing operation is being edited. It adds the DELETE of idRowSelected and
     * one extra array row.
     */
    public boolean flag_modifica = false;
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();

    /**
     * Scratch fields reused by every movement, lot and tag insert. Each block assigns the values
     * it needs before calling, so any value not set there carries over from the previous block.
     * gg_invecchiamento is never assigned in insert_update.
     */
    String azienda = "", sotto_az = "", id_oper = "", tipo_mov = "", prodotto = "",
            num_prot_ido = "", n_confez = "", volume = "", qta = "", litri = "", stato_fisico = "",
            icqrf = "", prod_stato = "", ente_cert = "", data_ido = "", cod_committente = "", cod_prod_mx = "",
            gg_invecchiamento = "", titolo_alcol_tot = "", titolo_alcol_pot = "",
            titolo_alcol_eff = "", perc_igp = "", tenore_zucchero = "", id_ido = "", id_mov = "",
            fascette_serie = "", fascette_da = "", fascette_a = "", fascette_tot = "", cod_lotto = "", data_mov = "", capacita = "";

    int idRowSelected = 0;

}
