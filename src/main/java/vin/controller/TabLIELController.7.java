package vin.controller;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.util.ArrayList;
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
import vin.Class.ColumnTablePoolCompleta;

public class TabLIELController implements Initializable {

    @FXML
    public CheckBox check_idSian;
    //Vasca 1
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;

    //Vasca 2
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca2;

    @FXML
    public TextField editText_prodotto3;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;

    public boolean flag_modifica=false;
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    List<String> docsMX=null;
    int idRowSelected=0;
    boolean controlIfChangeDate=false;

    /**
     * Builds the whole LI operation as a single ordered batch: an optional delete of the edited
     * operation, the operation header, outflows from tanks 1 and 2, the inflow into tank 3, the MX
     * document links and an optional SIAN update. It then sends the batch to the server in one
     * request. It returns true only if the reply contains no "#ERR:". docsMX must be non-null
     * before calling, because its size feeds the row count.
     */
    public boolean insert_update(String data_operazione, String prodotto3, double qtaKg1, double qtaL1,
                                 double qtaKg2, double qtaL2, double qtaKg3, double qtaL3,
                                 String titoloalcoltot3, String titoloalcoleff3,
                                 String altre_varieta3,String note,String data_doc_giust,String num_doc_giust,String esonero_deroga) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        int iterator=0;
        boolean rt=false;
        FXMLDocumentController.util.getParameters();

        List<String> tipoSQL=new ArrayList<>();
        List<String> strSQL=new ArrayList<>();
        List<Integer> lenghtBidimensionalArray=new ArrayList<>();
        List<Boolean> lastID=new ArrayList<>();
        String testo="";
        String data_select = "";
        String [][] tipo_ins=null;
        String [][] valore=null;

        int size1 = table_vasca1.getItems().size(); //numero elementi in vasca 1
        int size2 = table_vasca2.getItems().size(); //numero elementi in vasca 2
        int size3 = table_vasca3.getItems().size(); //numero elementi in vasca 3


        // The two fixed statements are the c_operazioni insert and the SET of @id_oper. When
        // editing, the DELETE of the old operation adds a third.
        int numFissi=2; //operazioni fisse aggiungi nuovo per insert o elimina per update
        if(flag_modifica){numFissi=3;}

        int haIdSian=0;
        // Any text in the SIAN id field that is not an integer throws NumberFormatException before
        // anything is sent. A value of 0 or less adds no update row.
        if(Integer.parseInt(check_idSian.getText())>0){
            haIdSian=1;
        }
        // For product 3, the statements are the c_movimenti insert and the SET of @id_mov, plus
        // one vessel row per tank-3 entry, but the vessel rows only apply if the product is bulk.
        int righeVasca3=0;
        //conteggio 1 : vasca3 per INS_J_MOVIMENTI si hanno 2 istruzioni sql + size3
        String stato_fisico="";
        String categoria= FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
        String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        // verifica se è uno sfuso
        String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        double massa=0;
        double volume_nominale=0;
        // Only the last element of the SIAN array survives this loop. An empty array leaves massa
        // at 0 and stato_fisico empty, so only a unit of "l" can still make the product bulk.
        for(int j=0; j<ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }
        // Java binds && before ||, so this reads as (massa > 0 and unit kg) or unit l. A product
        // measured in litres counts as bulk even when massa is 0. The same test is repeated in
        // each counting loop and each emitting block, and they must stay identical so that the
        // count matches the rows actually written.
        if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
            //è sfuso quindi
            righeVasca3+=2+size3;
        }else{ //non va in vasca 3 quindi 2
            righeVasca3+=2;

        }

        //conteggio 2 : vasca1, per ogni riga 3 istruzioni sql se sfuso, altrimenti 2
        int righeVasca1=0;
        for(int i=0;i<size1;i++) {
            stato_fisico="";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            // verifica se è uno sfuso
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
            ar= FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa=0;
            volume_nominale=0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                //è sfuso quindi 3
                righeVasca1 += 3;
            }else{ //non sfuso quindi 2
                righeVasca1+=2;
            }
        }

        //conteggio 3 : vasca2, per ogni riga 3 istruzioni sql se sfuso, altrimenti 2
        int righeVasca2=0;
        for(int i=0;i<size2;i++) {
            stato_fisico="";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(table_vasca2.getItems().get(i).getColumn_prodotto());
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            // verifica se è uno sfuso
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_vasca2.getItems().get(i).getColumn_prodotto());
            ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa=0;
            volume_nominale=0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                //è sfuso quindi 3
                righeVasca2 +=3;
            }else{ //non sfuso quindi 2
                righeVasca2+=2;
            }
        }

        // totRighe must equal the number of statements added below. For example, an edit (numFissi
        // 3) with one bulk row in each of tanks 1 and 2, a bulk product 3 with two tank-3 rows,
        // one MX document and a SIAN id gives 3+3+3+4+1+1 = 15. Any new statement appended below
        // must also be counted here.
        int totRighe=righeVasca2+numFissi+docsMX.size()+haIdSian+righeVasca1+ righeVasca3;


        // Each row of tipo_ins and valore holds the typed parameters of one SQL statement, and
        // iterator must advance exactly once per statement added to strSQL. Otherwise the
        // parameters end up matched with the wrong query, or the array index runs out of bounds.
        tipo_ins = new String[totRighe][35];
        valore = new String[totRighe][35];


        // 1 istruzione (solo in modifica)
        if(flag_modifica){
            // When editing, the old operation is deleted and then reinserted as a new row instead
            // of being updated in place.
            strSQL.add("DELETE FROM c_operazioni WHERE id="+idRowSelected);
            tipoSQL.add("delete");
            lastID.add(false);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            lenghtBidimensionalArray.add(0);

            iterator++;
        }

        // 2 istruzione (condiviso sia solo insert che insert/update)
        FXMLDocumentController.sqlUtil.insert_c_operazioni(
                FXMLDocumentController.GLOBAL_AZIENDA,
                FXMLDocumentController.GLOBAL_SOTTOAZZ,
                FXMLDocumentController.GLOBAL_ICQRF,
                "LI",
                data_operazione,
                "0",//progressivo
                "",//fornitore
                "",
                "",
                "",
                "",
                "",//indirizzo_destin
                "",
                "",
                "",//comuned_destin
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                //contatti
                "","0",
                FXMLDocumentController.GLOBAL_CODCOMM,//codcomm
                esonero_deroga,//esonero o deroga
                note,//note
                "1",
                "",
                data_doc_giust,
                num_doc_giust,
                "0"
        );
        // sqlUtil leaves the statement it has just built in its shared lists. They are copied
        // right after each insert_* call, before the next call replaces them.
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator]= FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator]= FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;


        // 3 istr.
        lastID.add(false);
        tipoSQL.add("insert");
        // Every later statement refers to @id_oper, so this SET must come directly after the
        // c_operazioni insert, while LAST_INSERT_ID() still holds that operation's id.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0]="";
        valore[iterator][0]="";
        iterator++;

        // per ogni prodotti dalla vasca 1 - alimenta quindi una uscita dalla vasca 1 aggiungendo una istruzione SQL
        String cod_prod_mx="";
        String res="";
        for(int k=0;k<size1;k++) {
            String prodotto1 = table_vasca1.getItems().get(k).getColumn_prodotto(); //nome prodotto in k-esima posizione
            res= FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            // When the lookup returns "#ERR", cod_prod_mx keeps the value from the previous
            // product, or stays empty for the first one. Any literal "null" text in the code is
            // removed.
            if(!res.equals("#ERR")) {
                cod_prod_mx = res.replace("null", "");
            }

            //calcolo e verifico unità di misura
            stato_fisico="";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            categoria= FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa=0;
            volume_nominale=0;
            for(int j=0; j<ar.length(); j++){
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico=obj.getString("sian_cod_stato_fisico");
                massa=obj.getDouble("sian_massa_volumica");
                volume_nominale=obj.getDouble("sian_volume_nominale");
            }



            // Outflows are written as negative quantities. For example, a tank-1 row of 100 kg and
            // 98 l becomes -100.0 and -98.0. Tank 1 uses operation type "B" with reason "BA",
            // while tank 2 uses "I1" with reason "LI".
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper",//id
                    "S", //Carico o scarico (S-C)
                    prodotto1,
                    "",
                    "",
                    "",
                    "0",//progress Q
                    (-1*table_vasca1.getItems().get(k).getColumn_qtaKg()) +"",
                    (-1*table_vasca1.getItems().get(k).getColumn_qtaL()) +"",
                    stato_fisico,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "B",//tipo operazione
                    "0",
                    FXMLDocumentController.GLOBAL_CODCOMM,
                    cod_prod_mx,
                    "",
                    table_vasca1.getItems().get(k).getColumn_percigp(),
                    table_vasca1.getItems().get(k).getColumn_titoloalcoltot(),
                    table_vasca1.getItems().get(k).getColumn_titoloalcolpot(),
                    table_vasca1.getItems().get(k).getColumn_titoloalcoleff(),
                    "",
                    table_vasca1.getItems().get(k).getColumn_gradoacidita(),//grado acidita
                    table_vasca1.getItems().get(k).getColumn_montegradi(),
                    "",
                    "",
                    table_vasca1.getItems().get(k).getColumn_altrevarieta() //alt varieta
            );
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator]= FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]= FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            // 1 istr.
            lastID.add(false);
            tipoSQL.add("insert");
            // @id_mov is overwritten after each c_movimenti insert. For this reason, any vessel
            // row that uses it must follow immediately, before the next movement is inserted.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;

            //solo prodotto sfuso, cioè la umm è kg o lt
            if(massa>0 && um.toLowerCase().equals("kg")
                    || um.toLowerCase().equals("l")){

                int flg_invio=0;
                // The send flag of the row is stored as 0 or 1.
                if(table_vasca1.getItems().get(k).getColumn_invio())
                    flg_invio=1;
                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_mov",
                        table_vasca1.getItems().get(k).getColumn_id()+"",
                        "0",
                        "BA",//causale
                        prodotto1,
                        (-1*table_vasca1.getItems().get(k).getColumn_qtaL())+"",
                        FXMLDocumentController.GLOBAL_ICQRF,
                        FXMLDocumentController.GLOBAL_CODCOMM,
                        flg_invio+""
                        );
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

            }

        }

        // per ogni prodotti dalla vasca 2 - alimenta quindi una uscita dalla vasca 2 - aggiunta una o più istruzioni SQL
        for(int k=0;k<size2;k++) {
            String prodotto1 = table_vasca2.getItems().get(k).getColumn_prodotto(); //nome prodotto in k-esima posizione
            res= FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            if(!res.equals("#ERR")) {
                cod_prod_mx = res.replace("null", "");
            }

            //calcolo e verifico unità di misura
            stato_fisico="";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            categoria= FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa=0;
            volume_nominale=0;
            for(int j=0; j<ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // Apart from its type codes and reason, this loop follows the same statement order and
            // counting as the tank-1 loop. A change to one loop usually needs to be mirrored in
            // the other.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper",
                    "S", //Carico o scarico
                    prodotto1,
                    "",
                    "",
                    "",
                    "0",//progress Q
                    (-1*table_vasca2.getItems().get(k).getColumn_qtaKg()) + "",
                    (-1*table_vasca2.getItems().get(k).getColumn_qtaL()) + "",
                    stato_fisico,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "I1",//tipo operazione
                    "0",
                    FXMLDocumentController.GLOBAL_CODCOMM,
                    cod_prod_mx,
                    "",
                    table_vasca2.getItems().get(k).getColumn_percigp(),
                    table_vasca2.getItems().get(k).getColumn_titoloalcoltot(),
                    table_vasca2.getItems().get(k).getColumn_titoloalcolpot(),
                    table_vasca2.getItems().get(k).getColumn_titoloalcoleff(),
                    "",
                    table_vasca2.getItems().get(k).getColumn_gradoacidita(),//grado acidita
                    table_vasca2.getItems().get(k).getColumn_montegradi(),
                    "",
                    "",
                    table_vasca2.getItems().get(k).getColumn_altrevarieta() //alt varieta
                    );
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator]= FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]= FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            // 1 istr.
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;

            //solo prodotto sfuso, cioè la umm è kg o lt
            if(massa>0 && um.toLowerCase().equals("kg") ||
                        um.toLowerCase().equals("l")){

                int flg_invio=0;
                if(table_vasca2.getItems().get(k).getColumn_invio())
                    flg_invio=1;
                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_mov",
                        table_vasca2.getItems().get(k).getColumn_id()+"",
                        "0",
                        "LI",//causale
                        prodotto1,
                        (-1*table_vasca2.getItems().get(k).getColumn_qtaL()) + "",
                        FXMLDocumentController.GLOBAL_ICQRF,
                        FXMLDocumentController.GLOBAL_CODCOMM,
                        flg_invio+""
                        );
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }
        }

        // 1 istruzione vasca3
        res= FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);
        if(!res.equals("#ERR")) {
            cod_prod_mx = res.replace("null", "");
        }

        //calcolo e verifico unità di misura
        stato_fisico="";
        categoria= FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
        um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        // verifica se è uno sfuso
        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
        ar= FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        massa=0;
        volume_nominale=0;
        for (int j = 0; j < ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }

        // Product 3 is the only load ("C"). Its quantities are the positive qtaKg3 and qtaL3
        // values passed by the caller, not the sum of the tank rows.
        FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,
                FXMLDocumentController.GLOBAL_SOTTOAZZ,
                "@id_oper",
                "C", //Carico o scarico (S-C)
                prodotto3,
                "",
                "",
                "",
                "0",//progress Q
                qtaKg3 + "",
                qtaL3 + "",
                stato_fisico,
                FXMLDocumentController.GLOBAL_ICQRF,
                "F",//tipo operazione
                "0",
                FXMLDocumentController.GLOBAL_CODCOMM,
                cod_prod_mx,
                "",
                "",
                titoloalcoltot3,
                "",
                titoloalcoleff3,
                "",
                "",//grado acidita
                "",
                "",
                "",
                altre_varieta3 //alt varieta
                );
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator]= FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator]= FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;
// 1 istr.
        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0]="";
        valore[iterator][0]="";
        iterator++;

        //se è sfuso, aggiungi riga vasca 3
        if(massa>0 && um.toLowerCase().equals("kg") ||
                um.toLowerCase().equals("l")) {

            // per ogni prodotti dalla vasca 3 (combinazione di vasca1,vasca2) - aggiunta una o più istruzioni SQL
            for(int i=0;i<size3;i++) {
                int flg_invio=0;
                if(lista_3.get(i).getColumn_invio())
                    flg_invio=1;
                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_mov",
                        lista_3.get(i).getColumn_id()+"",
                        "0",
                        "LI",//causale
                        prodotto3,
                        (lista_3.get(i).getColumn_qtaL()) + "",
                        FXMLDocumentController.GLOBAL_ICQRF,
                        FXMLDocumentController.GLOBAL_CODCOMM,
                        flg_invio +""
                        );
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

            }
        }


        for(int i=0;i<docsMX.size();i++) {
            // formato: sigla|serie|numero|aaaammgg|tipo_mov|causale|magazzino
            String [] parti = docsMX.get(i).trim().split("\\|");
            String sigla = parti[0];
            int serie = (int)Math.floor(Double.parseDouble(parti[1]));
            int numero = (int)Math.floor(Double.parseDouble(parti[2]));
            int causale = (int)Math.floor(Double.parseDouble(parti[5]));
            int magazzino = (int)Math.floor(Double.parseDouble(parti[6]));
            String anno = parti[3].substring(0, 4);
            String mese = parti[3].substring(4, 6);
            String gg = parti[3].substring(6, 8);
            String data = anno + "-" + mese + "-" + gg;
            String tipo_mov = parti[4];
            FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "@id_oper",
                    sigla,
                    serie + "",
                    numero + "",
                    data,
                    causale + "",
                    magazzino + "",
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
            tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
        }

        // per ultimo inserisco l'id_sian dentro c_operazione
        if(Integer.parseInt(check_idSian.getText().trim())>0) {
            lastID.add(false);
            tipoSQL.add("update");
            boolean checked=check_idSian.isSelected();
            String updateSql="UPDATE c_operazioni SET invio_sian_id=";
            // If the box is checked, or if it is unchecked while controlIfChangeDate is false, the
            // id is stored with today's date. Only when it is unchecked and controlIfChangeDate is
            // true are the id and date reset to 0 and the zero date.
            if(checked){
                updateSql+=Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+ LocalDate.now().toString()+"' ";
            }else{
                if(!checked && !controlIfChangeDate){
                    updateSql+=Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+ LocalDate.now().toString()+"' ";
                }else if(!checked && controlIfChangeDate){
                    updateSql += "0,invio_sian_data='0000-00-00' ";
                }
            }
            updateSql+="WHERE id=@id_oper";
            strSQL.add(updateSql);
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;
        }


        // The batch is sent with the "ON" flag, together with the parallel lists and the parameter
        // arrays in matching order.
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

        // The form is cleared and edit mode is left only on success. On error the fields and
        // flag_modifica stay as they are, so the user can try again.
        if (!data_select.contains("#ERR:")) {
            resetta();
            editText_prodotto3.setEditable(true);
            clearCampi();
            flag_modifica=false;
            refreshLista();
            rt=true;
            FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
        }else{
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }

        return rt;
    }


}
