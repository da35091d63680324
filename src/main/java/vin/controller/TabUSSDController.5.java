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

public class TabUSSDController implements Initializable {

    List<String> docsMX = null; //documenti mexal collegati, formato "sigla|serie|numero|data|tipo_mov|causale|magazzino"
    SQLutil sqlUtil = new SQLutil();
    int mx_id = Integer.MAX_VALUE;

    public ObservableList<ColumnTablePoolCompleta> lista_vasca_ve = FXCollections.observableArrayList(); //lista recupero elementi per movimenti da vasca
    public ObservableList<ColumnTablePoolCompleta> lista_lotto_ve = FXCollections.observableArrayList(); //lista recupero elementi per movimenti da lotto
    public ObservableList<ColumnTablePoolCompleta> lista_kg_ve = FXCollections.observableArrayList(); //lista recupero elementi per movimenti da kg

    public boolean flag_modifica = false; //se true allora tabella di modifica è in uso

    @FXML public CheckBox check_idSian_ve;

    boolean controlIfChangeDate = false; //flag controllo variazione data invio se a false vuol dire per la prima volta, a true invece vuol dire dopo la prima e quindi inserisci 0

    private void insert_update(  String data_oper,String sigla,String serie,String numero,int id_oper,String codice_esonero_deroga,
                                 String data_docgiust,String num_docgiust,String note,String mx_doc_rag_soc,String mx_doc_indirizzo,
                                 String mx_doc_localita,String mx_doc_cap,String mx_doc_provincia,String mx_doc_codfiscale,
                                 String mx_doc_piva,String mx_doc_pergiu,String mx_doc_clifor,String cod_istat,String cod_iso,
                                 String mx_doc_tipo ) throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException{

        HashMap map = FXMLDocumentController.util.getParameters();
        boolean send_sian = Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString()); //flag ini invio a sian per vasi

        int iteratorProdotto = 0;
        List<String> tipoSQL = new ArrayList<>();              //array che contiene il tipo di operazione su database delete select insert ecc
        List<String> strSQL = new ArrayList<>();               //array che contiene l'array string query
        List<Integer> lenghtBidimensionalArray = new ArrayList<>(); //array che contiene la grandezza di ogni array per le operazioni insert
        List<Boolean> lastID = new ArrayList<>();


        String text="";
        String data_select = "";
        String[][] tipo_ins= null; //tipo valore
        String[][] valore= null;//valore
        int iterator =0;//contatore per riga array

        HashMap hash = FXMLDocumentController.util.getParameters();

        String hText="";
        String mx_art ="";

        String mx_doc_sigla       = sigla;
        String mx_doc_ser         = serie;
        String mx_doc_num         = numero;
        String mx_doc_causale     = "0";
        String mx_doc_magazzino   = FXMLDocumentController.GLOBAL_MAGAZZINO;
        String mx_doc_cli_cognome = "";
        String mx_doc_cli_cod_iso = "";
        String mx_doc_cli_nome    = "";
        String mx_doc_cli_ragsoc = mx_doc_rag_soc;
        String mx_doc_cli_indirizzo = mx_doc_indirizzo;
        String mx_doc_cli_cap = mx_doc_cap;
        String mx_doc_cli_cod_istat = "";
        String mx_doc_cli_cod_fiscale = mx_doc_codfiscale;
        String mx_doc_cli_piva = mx_doc_piva;
        String mx_doc_cli_pers_giuridica = mx_doc_pergiu;
        String mx_doc_cli_tipo = "";
        String mx_doc_cli_note = "";
        String invio_sian_data = "";
        String invio_sian_id = "";
        String mx_doc_data = "";
        double mx_doc_cali = 0;


        tipoSQL = new ArrayList<>();                  //array che contiene il tipo di operazione su database delete select insert ecc
        strSQL = new ArrayList<>();                   //array che contiene l'array string query
        lenghtBidimensionalArray = new ArrayList<>(); //array che contiene la grandezza di ogni array per le operazioni insert
        lastID = new ArrayList<>();

        int controllocheckid =0;
        if(Integer.parseInt(check_idSian_ve.getText())>0){
            controllocheckid=1;
        }

        //inizializzazione array
        int row = 2;//due predefinite perche inizializzazione variabili
        if(flag_modifica){
            row = 3; //aumento di 1 in quanto verrà inserita una query per la cancellazione della riga
        }
        row = (row+ (lista_lotto_ve.size()*3)+ (lista_vasca_ve.size()*3)   + (lista_kg_ve.size()) + (docsMX.size()) + (controllocheckid)); //aggiungo quante righe di query in proporzione a quanti prodotti aggiunti listaFinale
        tipo_ins =new String[row][35];//-nelle insert ad ogni riga dell'array di sql viene inserita una array di tipo valore nella prima posizione la seconda dimensione è il numero di posizioni per array
        valore =new String[row][35]; //-nelle insert ad ogni riga dell'array di sql viene inserita una array di tipo valore nella prima posizione la seconda dimensione è il numero di posizioni per array

        //---------------------------------------------INIZIO INSERIMENTO IN DATABASE------------------------------------------------
        //cancellazione tabelle
        if(flag_modifica){ //cancella riga testata in tabella c_operazioni (la testata vecchia)
            strSQL.add("DELETE FROM c_operazioni WHERE id="+id_oper);
            tipoSQL.add("delete");
            lastID.add(false);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            lenghtBidimensionalArray.add(0);
            iterator++;
        }

        //query testata movimenti
        String val2 ="";
        if(mx_doc_sigla.equals("SL") || mx_doc_sigla.equals("BD")|| mx_doc_sigla.equals("DL")|| mx_doc_sigla.equals("BS")|| mx_doc_sigla.equals("RF") ){
            val2 ="VE";
        }else{
            val2 ="SR";
        }

        //inserimento testata
        sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,FXMLDocumentController.GLOBAL_ICQRF,val2
                ,data_oper,"0"   ,sigla,serie,numero,mx_doc_causale,mx_doc_magazzino,mx_doc_clifor,"","",mx_doc_rag_soc,
                mx_doc_indirizzo,mx_doc_cap,cod_istat,cod_iso,mx_doc_codfiscale,mx_doc_piva,mx_doc_pergiu,"",mx_doc_tipo,
                "","","0",FXMLDocumentController.GLOBAL_CODCOMM,codice_esonero_deroga,note,"1","",data_docgiust,
                num_docgiust,String.valueOf(mx_id));
        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[] {});
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[] {});
        iterator++;


        //id testata
        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0); //dimensione array insert
        tipo_ins[iterator][0]="";
        valore[iterator][0]="";
        iterator++;


        //inserimento prodotti sfusi a kg

        if (lista_kg_ve.size() > 0) {

            //inserimento elementi da svuotare da kg
            for (int i = 0; i < lista_kg_ve.size(); i++) {
                String prodotto =lista_kg_ve.get(i).getColumn_prodotto();
                String categoria =FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um =FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                String cod_prod_mx = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto);


                //----- RECUPERO DATI SUL SIAN ---------
                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_kg_ve.get(i).getColumn_prodotto());
                if (res.contains("#ERR")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                    return;
                }
                JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                String stato_fisico = "";
                String volumeNominale = "";
                String massaVolumica = "";

                for (int j = 0; j < array.length(); j++) {
                    JSONObject obj = array.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    volumeNominale = String.valueOf(obj.getDouble("sian_volume_nominale"));
                    massaVolumica = String.valueOf(obj.getDouble("sian_massa_volumica"));
                    mx_art = obj.getString("mx_art");
                }

                if (volumeNominale.equals("") || volumeNominale.equals("null")) {
                    volumeNominale = "0.0";
                }

                if (massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) {
                    massaVolumica = "0.0";
                }

                String tenore = "";
                if (lista_kg_ve.get(i).getColumn_tenorezucchero() != null) {
                    tenore = lista_kg_ve.get(i).getColumn_tenorezucchero().getCodice();
                }


                if(um.toLowerCase().equals("kg") || um.toLowerCase().equals("g")){//se il prodotto è un kg(o suoi sotto multipli g) allora si inserisce su c_movimenti
                    sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S",prodotto,
                            "", "", "", ("0.0"), -1.0 * lista_kg_ve.get(i).getColumn_qtaKg() + "", -1.0 * lista_kg_ve.get(i).getColumn_qtaKg() + "",
                            stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM,
                            cod_prod_mx, lista_kg_ve.get(i).getColumn_gginvecchiamento(), lista_kg_ve.get(i).getColumn_percigp(), lista_kg_ve.get(i).getColumn_titoloalcoltot(),
                            lista_kg_ve.get(i).getColumn_titoloalcolpot(), lista_kg_ve.get(i).getColumn_titoloalcoleff(), tenore, "",
                            "","","","");
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator]=sqlUtil.tipovaloreSQL.toArray(new String[] {});
                    valore[iterator]=sqlUtil.valoreSQL.toArray(new String[] {});
                    iterator++;
                }



            }
        }

        //inserimento prodotti dalla vasca
        if (lista_vasca_ve.size()>0) {
            //inserimento elementi da svuotare dalla vasca

                for (int i=0;i<lista_vasca_ve.size();i++) {


                    String categoria =FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(lista_vasca_ve.get(i).getColumn_prodotto());
                    String um =FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                    //----- RECUPERO DATI SUL SIAN ---------
                    String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_vasca_ve.get(i).getColumn_prodotto());
                    if (res.contains("#ERR")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res.toString());
                        return;
                    }
                    JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                    String stato_fisico = "";
                    String volumeNominale = "";
                    String massaVolumica = "";

                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        volumeNominale = String.valueOf(obj.getDouble("sian_volume_nominale"));
                        massaVolumica = String.valueOf(obj.getDouble("sian_massa_volumica"));
                        mx_art = obj.getString("mx_art");
                    }

                    if (volumeNominale.equals("") || volumeNominale.equals("null")) {
                        volumeNominale = "0.0";
                    }

                    if (massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) {
                        massaVolumica = "0.0";
                    }

                    String tenore = "";
                    if (lista_vasca_ve.get(i).getColumn_tenorezucchero() != null)
                        tenore = lista_vasca_ve.get(i).getColumn_tenorezucchero().getCodice();


                    String data_ido = "";
                    Date dateIdo = lista_vasca_ve.get(i).getColumn_dataido();

                    if (dateIdo != null) {
                        data_ido = new SimpleDateFormat("yyyy-MM-dd").format(dateIdo);
                    }

                    CodiceDescrizione entecert = lista_vasca_ve.get(i).getColumn_entecert();
                    String ente = "";
                    if (entecert != null) {
                        ente = entecert.getDescrizione();
                    }


                    sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S",
                            lista_vasca_ve.get(i).getColumn_prodotto(), lista_vasca_ve.get(i).getColumn_numprot(),ente,
                            data_ido, "0.0", -1.0 * lista_vasca_ve.get(i).getColumn_qtaKg() + "", -1.0 * lista_vasca_ve.get(i).getColumn_qtaL() + "",
                            stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM,
                            mx_art, lista_vasca_ve.get(i).getColumn_gginvecchiamento(), lista_vasca_ve.get(i).getColumn_percigp(), lista_vasca_ve.get(i).getColumn_titoloalcoltot(),
                            lista_vasca_ve.get(i).getColumn_titoloalcolpot(), lista_vasca_ve.get(i).getColumn_titoloalcoleff(), tenore,"",
                            "","","","");
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator]=sqlUtil.tipovaloreSQL.toArray(new String[] {});
                    valore[iterator]=sqlUtil.valoreSQL.toArray(new String[] {});
                    iterator++;

                    //id movimento
                    lastID.add(false);
                    tipoSQL.add("insert");
                    strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                    lenghtBidimensionalArray.add(0); //dimensione array insert
                    tipo_ins[iterator][0]="";
                    valore[iterator][0]="";
                    iterator++;
                    //------------inserimento movimento vasi vinari per ogni svuotamento---------------

                    if(Double.parseDouble(massaVolumica)>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l") ){//cioè nel caso in cui la massa volumica sia maggiore di zero con unità kg, oppure l'unità sia il litro

                        int flg_invio =0;
                        if(lista_vasca_ve.get(i).getColumn_invio()){
                            flg_invio=1;
                        }

                        sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_mov",
                                lista_vasca_ve.get(i).getColumn_id() + "","0",val2,lista_vasca_ve.get(i).getColumn_prodotto(),
                                (-1.0*lista_vasca_ve.get(i).getColumn_qtaL())+"",FXMLDocumentController.GLOBAL_ICQRF,FXMLDocumentController.GLOBAL_CODCOMM,
                                flg_invio+"");

                        strSQL.addAll(sqlUtil.strSQL);
                        tipoSQL.addAll(sqlUtil.tipoinsSQL);
                        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                        lastID.addAll(sqlUtil.lastID);
                        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[]{});
                        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[]{});
                        iterator++;
                    }

                }
        }


        //inserimento prodotti dai lotti
        if (lista_lotto_ve.size() > 0) {
            //inserimento elementi da svuotare da lotti
            for (int i = 0; i < lista_lotto_ve.size(); i++) {
                //----- RECUPERO DATI SUL SIAN ---------
                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_lotto_ve.get(i).getColumn_prodotto());
                if (res.contains("#ERR")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res.toString());
                    continue;
                }
                JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                String stato_fisico = "";
                String volumeNominale = "";
                String massaVolumica = "";

                for (int j = 0; j < array.length(); j++) {
                    JSONObject obj = array.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    volumeNominale = String.valueOf(obj.getDouble("sian_volume_nominale"));
                    massaVolumica = String.valueOf(obj.getDouble("sian_massa_volumica"));
                }

                if (volumeNominale.equals("") || volumeNominale.equals("null")) {
                    volumeNominale = "0.0";
                }

                if (massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) {
                    massaVolumica = "0.0";
                }

                double qtaL = lista_lotto_ve.get(i).getColumn_nconfez() *  Double.parseDouble(volumeNominale);
                double qtaKg = 0;

                if( Double.parseDouble(massaVolumica)>0){
                  qtaKg =  qtaL *  Double.parseDouble(massaVolumica);
                }else{
                    qtaKg =qtaL;
                }

                String tenore = "";
                if (lista_lotto_ve.get(i).getColumn_tenorezucchero() != null)
                    tenore = lista_lotto_ve.get(i).getColumn_tenorezucchero().getCodice();

                String data_ido = "";
                Date dateIdo = lista_lotto_ve.get(i).getColumn_dataido();

                if (dateIdo != null) {
                    data_ido = new SimpleDateFormat("yyyy-MM-dd").format(dateIdo);
                }

                CodiceDescrizione entecert = lista_lotto_ve.get(i).getColumn_entecert();
                String ente = "";
                if (entecert != null) {
                    ente = entecert.getDescrizione();
                }

                sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S",
                        lista_lotto_ve.get(i).getColumn_prodotto(), lista_lotto_ve.get(i).getColumn_numprot(), ente, data_ido, volumeNominale, -1.0 * qtaKg + "", -1.0 * qtaL + "",
                        stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", lista_lotto_ve.get(i).getColumn_nconfez() + "",
                        FXMLDocumentController.GLOBAL_CODCOMM, lista_lotto_ve.get(i).getColumn_prodottoMexal(), lista_lotto_ve.get(i).getColumn_gginvecchiamento(), lista_lotto_ve.get(i).getColumn_percigp(),
                        lista_lotto_ve.get(i).getColumn_titoloalcoltot(), lista_lotto_ve.get(i).getColumn_titoloalcolpot(),
                        lista_lotto_ve.get(i).getColumn_titoloalcoleff(), tenore, "","","","","");
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[] {});
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[] {});
                iterator++;

                //id movimento
                lastID.add(false);
                tipoSQL.add("insert");
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(0); //dimensione array insert
                tipo_ins[iterator][0]="";
                valore[iterator][0]="";
                iterator++;

                //inserisco nella tabella c_movimenti_lotti
                sqlUtil.insert_c_movimenti_lotti("@id_mov",FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,
                         lista_lotto_ve.get(i).getColumn_lotto().replace("'", "\\'")+""  ,-1.0*lista_lotto_ve.get(i).getColumn_nconfez()+"",
                        FXMLDocumentController.GLOBAL_ICQRF,lista_lotto_ve.get(i).getColumn_prodottoMexal(),FXMLDocumentController.GLOBAL_CODCOMM);
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator]=sqlUtil.tipovaloreSQL.toArray(new String[] {});
                valore[iterator]=sqlUtil.valoreSQL.toArray(new String[] {});
                iterator++;
            }
        }




        //salvo id invio sian su vendite
        if(Integer.parseInt(check_idSian_ve.getText().trim())>0){ //se l'id è maggiore di zero allora devo solo valorizzare il campo send id sian nella testata

            lastID.add(false);
            tipoSQL.add("update");
            boolean selected = check_idSian_ve.isSelected();
            String updateSql ="";
            updateSql="UPDATE c_operazioni SET invio_sian_id=";

       /*
       Se il checkbox è stato selezionato --> aggiorno
       Se il checkbox non è stato selezionato ma è la prima volta che lo faccio --> aggiorno
       Se il checkbox non è stato selezionato ma NON è la prima volta che lo faccio --> aggiorno e cancello id e log data_invio
        */

            if(selected){
                updateSql= updateSql + Integer.parseInt(check_idSian_ve.getText())+ ",invio_sian_data='"+LocalDate.now().toString()+"' ";

            }else   if(!selected && !controlIfChangeDate){
               updateSql= updateSql + Integer.parseInt(check_idSian_ve.getText()) + ",invio_sian_data='"+LocalDate.now().toString()+"' ";
            }else   if(!selected && controlIfChangeDate){
                updateSql= updateSql + "0,invio_sian_data='0000-00-00' ";
            }

            updateSql=updateSql + "WHERE id=@id_oper";

            strSQL.add(updateSql);
            lenghtBidimensionalArray.add(0); //dimensione array insert
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;
        }



        //inserimento dati su movimenti di mexal
        for(int i=0;i<docsMX.size();i++){
            String [] fields = docsMX.get(i).trim().split("\\|");
            String siglaDoc = fields[0];
            int serieDoc =   (int) Math.floor(Double.parseDouble(fields[1]));
            int numeroDoc = (int) Math.floor(Double.parseDouble(fields[2]));
            int causaleDoc = (int) Math.floor(Double.parseDouble(fields[5]));
            int magazzinoDoc = (int) Math.floor(Double.parseDouble(fields[6]));
            String anno =fields[3].substring(0,4);
            String mese =fields[3].substring(4,6);
            String gg =fields[3].substring(6,8);
            String datae = anno+"-"+mese+"-"+gg;
            String tipo_mov = fields[4];

            sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,FXMLDocumentController.GLOBAL_ICQRF,
                    "@id_oper",siglaDoc,serieDoc+"",numeroDoc+"",datae,
                    causaleDoc+"",magazzinoDoc+"",
                    "","","","","","","","","","","","","","",tipo_mov,FXMLDocumentController.GLOBAL_CODCOMM);

            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[] {});
            valore[iterator]   = sqlUtil.valoreSQL.toArray(new String[] {});
            iterator++;
        }


        //------------------------------------FINE INSERIMENTO IN DATABASE-----------------------------------------------------
        //---------------------------------------------------------------------------------------------------------------------
        //---------------------------------------------------------------------------------------------------------------------

        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

        //---------------------------------------------------------------------------------------------------------------------
        //---------------------------------------------------------------------------------------------------------------------
        //------------------------------------FINE INSERIMENTO IN DATABASE-----------------------------------------------------

        if (!data_select.contains("#ERR:")){

            refreshLista();
            resetta();

            flag_modifica = false;

            FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
        }else{
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
        }
    }






}
