/*
 * Builds one parameterized INSERT statement per call and stores it in six parallel public lists:
 * the SQL text, a statement kind, a placeholder count, a boolean flag, one type tag per
 * placeholder and one string value per placeholder. Every insert_ method starts with clear(), so
 * the object describes only the most recent statement, and calling two builders in a row keeps
 * just the second. For each builder the placeholder count, the number of type tags and the number
 * of values are equal, and tag i and value i belong to the (i+1)th question mark. All values
 * arrive as strings, and the tags "string", "int", "double" and "date" say how each is meant to be
 * bound.
 */
package vin.Uility;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the description of a single pending INSERT; because the lists are public and shared by all
 * builders, reading them must happen before the next builder or clear() call wipes them.
 */
public class SQLutil {


         /**
          * One entry per statement; every builder in this class adds the literal "insert".
          */
         public List<String> tipoinsSQL =   new ArrayList<String> ();
         /**
          * Per-placeholder binding type, in placeholder order; its size after a builder equals the
          * single value in lengthSQL.
          */
         public List<String> tipovaloreSQL= new ArrayList<String> ();
         /**
          * The SQL text with "?" placeholders; after any builder it holds exactly one string.
          */
         public List<String> strSQL =  new ArrayList<String> ();
         /**
          * Per-placeholder values as raw strings, aligned index by index with tipovaloreSQL, so
          * inserting or removing one entry shifts every later pairing.
          */
         public List<String> valoreSQL =   new ArrayList<String> ();
         /**
          * Unlike its siblings this list is created in the constructor rather than at declaration;
          * every builder here adds false.
          */
         public List<Boolean> lastID;
         /**
          * Number of placeholders in the matching strSQL entry, written by hand in each builder
          * and not computed from the SQL text.
          */
         public List<Integer> lengthSQL =   new ArrayList<Integer> ();

    public  SQLutil() {

        super();
        // Without this assignment lastID would stay null and the first clear() call would throw a
        // NullPointerException.
        lastID = new ArrayList<Boolean>();



    }
         /**
          * Prepares the insert into c_operazioni with 35 columns; argument order must follow the
          * column list, because values are appended in parameter order and not matched by name.
          */
         public void insert_c_operazioni(String azienda,String sotto_az, String icqrf,
                 String cod_oper,String data_oper,String cali,
                                         String mx_doc_sigla,String mx_doc_ser,String mx_doc_num,String mx_doc_causale,
                                         String mx_doc_magazzino,String mx_doc_clifor,String mx_doc_cli_cognome,String mx_doc_cli_nome
         ,String mx_doc_cli_ragsoc,String mx_doc_cli_indirizzo,String mx_doc_cli_cap,String mx_doc_cli_cod_istat,String mx_doc_cli_cod_iso,String mx_doc_cli_cod_fiscale
                 ,String mx_doc_cli_piva,String mx_doc_cli_pers_giuridica,String mx_doc_cli_note,String mx_doc_cli_tipo,
                                         String tipo_oper,String invio_sian_data,String invio_sian_id,String cod_committente,
                                         String cod_esonero_deroga,String note,String invio_sian_operazione,String mx_doc_data,
                                         String data_doc_giustificativo,String numero_doc_giustificativo,String mx_id) {
             // Discards any statement a previous builder left in the lists, so the new entries
             // start at index 0.
             clear();
                 // The 35 question marks must match the 35 tags and 35 values added below;
                 // changing a column here means changing the count, one tag and one value
                 // together.
                 strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,icqrf,cod_oper,data_oper,cali,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_magazzino,mx_doc_clifor,mx_doc_cli_cognome,mx_doc_cli_nome,mx_doc_cli_ragsoc,mx_doc_cli_indirizzo,mx_doc_cli_cap,mx_doc_cli_cod_istat,mx_doc_cli_cod_iso,mx_doc_cli_cod_fiscale,mx_doc_cli_piva,mx_doc_cli_pers_giuridica,mx_doc_cli_note,mx_doc_cli_tipo,tipo_oper,invio_sian_data,invio_sian_id,cod_committente,cod_esonero_deroga,note,invio_sian_operazione,mx_doc_data,data_doc_giustificativo,numero_doc_giustificativo,mx_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                 tipoinsSQL.add("insert");
                 // Must equal the number of "?" above; for this statement 35 columns give 35.
                 lengthSQL.add(35);
                 lastID.add(false);

                 // Tags follow the column list position by position: index 0 azienda through index
                 // 3 cod_oper are strings, index 4 data_oper is a date, and index 5 cali is a
                 // double.
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("date");
                 tipovaloreSQL.add("double");
                 tipovaloreSQL.add("string");
                 // Indexes 7 to 10 (mx_doc_ser, mx_doc_num, mx_doc_causale, mx_doc_magazzino) are
                 // tagged int, although mx_doc_sigla just before them is a string.
                 tipovaloreSQL.add("int");
                 tipovaloreSQL.add("int");
                 tipovaloreSQL.add("int");
                 tipovaloreSQL.add("int");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 // Index 25 invio_sian_data is a date and index 26 invio_sian_id an int; the
                 // customer fields from index 11 to 24 before it are all strings.
                 tipovaloreSQL.add("date");
                 tipovaloreSQL.add("int");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 // Index 30 invio_sian_operazione is an int, indexes 31 and 32 (mx_doc_data,
                 // data_doc_giustificativo) are dates, index 33 is a string and index 34 mx_id is
                 // an int.
                 tipovaloreSQL.add("int");
                 tipovaloreSQL.add("date");
                 tipovaloreSQL.add("date");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("int");

                 // Values go in exactly as received, with no trimming or empty-string defaults, so
                 // any conversion to the tagged type happens wherever these lists are read.
                 valoreSQL.add(azienda);
                 valoreSQL.add(sotto_az);
                 valoreSQL.add(icqrf);
                 valoreSQL.add(cod_oper);
                 valoreSQL.add(data_oper);
                 valoreSQL.add(cali);
                 valoreSQL.add(mx_doc_sigla);
                 valoreSQL.add(mx_doc_ser);
                 valoreSQL.add(mx_doc_num);
                 valoreSQL.add(mx_doc_causale);
                 valoreSQL.add(mx_doc_magazzino);
                 valoreSQL.add(mx_doc_clifor);
                 valoreSQL.add(mx_doc_cli_cognome);
                 valoreSQL.add(mx_doc_cli_nome);
                 valoreSQL.add(mx_doc_cli_ragsoc);
                 valoreSQL.add(mx_doc_cli_indirizzo);
                 valoreSQL.add(mx_doc_cli_cap);
                 valoreSQL.add(mx_doc_cli_cod_istat);
                 valoreSQL.add(mx_doc_cli_cod_iso);
                 valoreSQL.add(mx_doc_cli_cod_fiscale);
                 valoreSQL.add(mx_doc_cli_piva);
                 valoreSQL.add(mx_doc_cli_pers_giuridica);
                 valoreSQL.add(mx_doc_cli_note);
                 valoreSQL.add(mx_doc_cli_tipo);
                 valoreSQL.add(tipo_oper);
                 valoreSQL.add(invio_sian_data);
                 valoreSQL.add(invio_sian_id);
                 valoreSQL.add(cod_committente);
                 valoreSQL.add(cod_esonero_deroga);
                 valoreSQL.add(note);
                 valoreSQL.add(invio_sian_operazione);
                 valoreSQL.add(mx_doc_data);
                 valoreSQL.add(data_doc_giustificativo);
                 valoreSQL.add(numero_doc_giustificativo);
                 valoreSQL.add(mx_id);


    }

         /**
          * Prepares the insert into conf_t_obbiettivi with 12 placeholders; the argument order
          * matches the column order one for one.
          */
         public void insert_conf_t_obbiettivi(
                 String azienda,String sotto_az,String icqrf,
                 String obbiettivo, String categoria,
                 String anno,String gradomin,String kgceppo,String percpiu,
                 String percmeno,String supperc,String prezzo
         ) {
                 // Resets all six lists, so only this statement remains afterwards.
                 clear();
             strSQL.add("INSERT INTO conf_t_obbiettivi (azienda,sotto_az,icqrf,obbiettivo,categoria,anno,gradomin,kgceppo,percpiu,percmeno,supperc,prezzo) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
                 tipoinsSQL.add("insert");
                 lengthSQL.add(12);
                 lastID.add(false);

                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 tipovaloreSQL.add("string");
                 // anno at index 5 is tagged int, and the six numeric fields from gradomin to
                 // prezzo (indexes 6 to 11) are tagged double.
                 tipovaloreSQL.add("int");
                 tipovaloreSQL.add("double");
                 tipovaloreSQL.add("double");
                 tipovaloreSQL.add("double");
                 tipovaloreSQL.add("double");
                 tipovaloreSQL.add("double");
                 tipovaloreSQL.add("double");
                 // All twelve values are strings; a value such as "12.5" for gradomin relies on
                 // the double tag at index 6 for its real type.
                 valoreSQL.add(azienda);
                 valoreSQL.add(sotto_az);
                 valoreSQL.add(icqrf);
                 valoreSQL.add(obbiettivo);
                 valoreSQL.add(categoria);
                 valoreSQL.add(anno);
                 valoreSQL.add(gradomin);
                 valoreSQL.add(kgceppo);
                 valoreSQL.add(percpiu);
                 valoreSQL.add(percmeno);
                 valoreSQL.add(supperc);
                 valoreSQL.add(prezzo);

     }

    /**
     * Prepares the insert into c_movimenti with 28 placeholders; the parameters prodotto and
     * stato_fisico land in the columns cod_tipo_vino and cod_stato_fisico, since values are placed
     * by position, not by name.
     */
    public void insert_c_movimenti(
            String azienda,String sotto_az,String id_oper
            ,String tipo_mov,String prodotto, String num_prot_ido,
            String ente_cert,String data_ido,String volume
            ,String qta,String litri,String stato_fisico
            ,String icqrf,String prod_stato,String confez
            ,String cod_committente
            ,String cod_prod_mx
            ,String gg_invecchiamento
            ,String perc_igp
            ,String titolo_alcol_tot
            ,String titolo_alcol_pot
            ,String titolo_alcol_eff
            ,String tenore_zucchero
            ,String grado_acidita,String montegradi
            ,String metodope,String trattamenti,String altre_varieta
    ) {
        // Clears before the defaults below, so the substitutions only affect this statement's
        // values.
        clear();
        // An empty montegradi becomes "0.0" so that its double-tagged slot at index 24 receives a
        // number; calling equals requires montegradi and grado_acidita to be non-null.
        if(montegradi.equals("")) montegradi="0.0";
        // Same default for grado_acidita at index 23; other double-tagged values such as volume,
        // qta and litri are stored exactly as given, empty strings included.
        if(grado_acidita.equals("")) grado_acidita="0.0";

        // 28 placeholders in column order; the tags and values below use the same order.
        strSQL.add("INSERT INTO c_movimenti (azienda,sotto_az,id_oper,tipo_mov,cod_tipo_vino,num_prot_ido,ente_cert,data_ido,volume,qta,litri,cod_stato_fisico,icqrf,prod_stato,confez,cod_committente,cod_prod_mx,gg_invecchiamento,perc_igp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,tenore_zucchero,grado_acidita,montegradi,metodope,trattamenti,altre_varieta) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        tipoinsSQL.add("insert");
        lengthSQL.add(28);
        lastID.add(false);
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        // id_oper at index 2 is tagged int while tipo_mov at index 3 is a string.
        tipovaloreSQL.add("int");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        // data_ido at index 7 is a date; volume, qta and litri at indexes 8 to 10 are doubles.
        tipovaloreSQL.add("date");
        tipovaloreSQL.add("double");
        tipovaloreSQL.add("double");
        tipovaloreSQL.add("double");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        // confez at index 14 is the only double between litri and grado_acidita; the alcohol and
        // sugar fields from index 17 to 22 are tagged string.
        tipovaloreSQL.add("double");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        // Indexes 23 and 24 are grado_acidita and montegradi, the two values defaulted to "0.0"
        // above.
        tipovaloreSQL.add("double");
        tipovaloreSQL.add("double");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");


        valoreSQL.add(azienda);
        valoreSQL.add(sotto_az);
        valoreSQL.add(id_oper);
        valoreSQL.add(tipo_mov);
        valoreSQL.add(prodotto);
        valoreSQL.add(num_prot_ido);
        valoreSQL.add(ente_cert);
        valoreSQL.add(data_ido);
        valoreSQL.add(volume);
        valoreSQL.add(qta);
        valoreSQL.add(litri);
        valoreSQL.add(stato_fisico);
        valoreSQL.add(icqrf);
        valoreSQL.add(prod_stato);
        valoreSQL.add(confez);
        valoreSQL.add(cod_committente);
        valoreSQL.add(cod_prod_mx);
        valoreSQL.add(gg_invecchiamento);
        valoreSQL.add(perc_igp);
        valoreSQL.add(titolo_alcol_tot);
        valoreSQL.add(titolo_alcol_pot);
        valoreSQL.add(titolo_alcol_eff);
        valoreSQL.add(tenore_zucchero);
        // These two lines append the possibly substituted values, not the raw arguments, because
        // the parameters were reassigned above.
        valoreSQL.add(grado_acidita);
        valoreSQL.add(montegradi);
        valoreSQL.add(metodope);
        valoreSQL.add(trattamenti);
        valoreSQL.add(altre_varieta);


    }


    /**
     * Prepares the insert into c_movimenti_etic with 14 placeholders, pairing each argument with
     * the column at the same position.
     */
    public void insert_c_movimenti_etic(
            String azienda,String sotto_az
            ,String id_ido,String id_mov,String cod_tipo_vino, String cod_lotto,
            String data_mov,String serie,String qta_mov
            ,String n_etic_mov_da,String n_etic_mov_a,String icqrf
            ,String capacita,String cod_committente
    ) {
        clear();
        strSQL.add("INSERT INTO c_movimenti_etic (azienda,sotto_az,id_ido,id_mov,cod_tipo_vino,cod_lotto,data_mov,serie,qta_mov,n_etic_mov_da,n_etic_mov_a,icqrf,capacita,cod_committente) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        tipoinsSQL.add("insert");
        lengthSQL.add(14);
        lastID.add(false);
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        // id_ido and id_mov at indexes 2 and 3 are tagged int, and data_mov at index 6 is a date.
        tipovaloreSQL.add("int");
        tipovaloreSQL.add("int");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("date");
        tipovaloreSQL.add("string");
        // qta_mov, n_etic_mov_da and n_etic_mov_a at indexes 8 to 10 are ints; capacita at index
        // 12 is the only double.
        tipovaloreSQL.add("int");
        tipovaloreSQL.add("int");
        tipovaloreSQL.add("int");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("double");
        tipovaloreSQL.add("string");


        valoreSQL.add(azienda);
        valoreSQL.add(sotto_az);
        valoreSQL.add(id_ido);
        valoreSQL.add(id_mov);
        valoreSQL.add(cod_tipo_vino);
        valoreSQL.add(cod_lotto);
        valoreSQL.add(data_mov);
        valoreSQL.add(serie);
        valoreSQL.add(qta_mov);
        valoreSQL.add(n_etic_mov_da);
        valoreSQL.add(n_etic_mov_a);
        valoreSQL.add(icqrf);
        valoreSQL.add(capacita);
        valoreSQL.add(cod_committente);



    }


    /**
     * Prepares the three-column insert into ente_certificatore; all three placeholders are tagged
     * string.
     */
    public void insert_ente_certificatore(
            String azienda,String sotto_az
            ,String descrizione
    ) {
        clear();
        strSQL.add("INSERT INTO ente_certificatore (azienda,sotto_az,descrizione) VALUES (?,?,?)");
        tipoinsSQL.add("insert");
        // Three placeholders here, matching the three tags and three values below.
        lengthSQL.add(3);
        lastID.add(false);
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");


        valoreSQL.add(azienda);
        valoreSQL.add(sotto_az);
        valoreSQL.add(descrizione);



    }

    /**
     * Prepares the insert into c_movimenti_lotti; unlike the other builders, id_mov comes first,
     * before azienda, because the column list starts with it.
     */
    public void insert_c_movimenti_lotti(
            String id_mov,
            String azienda,String sotto_az,String cod_lotto
            ,String qta,String icqrf,
            String mx_art,String cod_committente
            ) {

        clear();
        strSQL.add("INSERT INTO c_movimenti_lotti (id_mov,azienda,sotto_az,cod_lotto,qta,icqrf,mx_art,cod_committente) VALUES (?,?,?,?,?,?,?,?)");
        tipoinsSQL.add("insert");
        lengthSQL.add(8);
        lastID.add(false);
        // id_mov at index 0 is an int and qta at index 4 a double; the remaining six slots are
        // strings.
        tipovaloreSQL.add("int");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("double");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");



        valoreSQL.add(id_mov);
        valoreSQL.add(azienda);
        valoreSQL.add(sotto_az);
        valoreSQL.add(cod_lotto);
        valoreSQL.add(qta);
        valoreSQL.add(icqrf);
        valoreSQL.add(mx_art);
        valoreSQL.add(cod_committente);

    }

    /**
     * Prepares the insert into c_movimenti_mx with 25 placeholders; the customer fields follow the
     * same order as in insert_c_operazioni, but here they start at index 11.
     */
    public void insert_c_movimenti_mx(
            String azienda,String sotto_az
            ,String icqrf,String id_oper,String mx_doc_sigla,
            String mx_doc_ser,String mx_doc_num,String mx_doc_data,String mx_doc_causale
            ,String mx_doc_magazzino,String mx_doc_clifor,String mx_doc_cli_cognome,String mx_doc_cli_nome,
            String mx_doc_cli_ragsoc,String mx_doc_cli_indirizzo,String mx_doc_cli_cap,
            String mx_doc_cli_cod_istat,String mx_doc_cli_cod_iso,String mx_doc_cli_cod_fiscale
            ,String mx_doc_cli_piva,String mx_doc_cli_pers_giuridica,String mx_doc_cli_note,
            String mx_doc_cli_tipo,String tipo_mov,String cod_committente

    ) {
        clear();
        strSQL.add("INSERT INTO c_movimenti_mx (azienda,sotto_az,icqrf,id_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data,mx_doc_causale,mx_doc_magazzino,mx_doc_clifor,mx_doc_cli_cognome,mx_doc_cli_nome,mx_doc_cli_ragsoc,mx_doc_cli_indirizzo,mx_doc_cli_cap,mx_doc_cli_cod_istat,mx_doc_cli_cod_iso,mx_doc_cli_cod_fiscale,mx_doc_cli_piva,mx_doc_cli_pers_giuridica,mx_doc_cli_note,mx_doc_cli_tipo,tipo_mov,cod_committente) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        tipoinsSQL.add("insert");
        lengthSQL.add(25);
        lastID.add(false);
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        // id_oper at index 3 is tagged int; mx_doc_ser and mx_doc_num at indexes 5 and 6 are ints,
        // mx_doc_data at index 7 a date, and mx_doc_causale and mx_doc_magazzino at 8 and 9 ints.
        tipovaloreSQL.add("int");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("int");
        tipovaloreSQL.add("int");
        tipovaloreSQL.add("date");
        tipovaloreSQL.add("int");
        tipovaloreSQL.add("int");
        // From index 10 to index 24 every slot is a string, tipo_mov and cod_committente included.
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");




        valoreSQL.add(azienda);
        valoreSQL.add(sotto_az);
        valoreSQL.add(icqrf);
        valoreSQL.add(id_oper);
        valoreSQL.add(mx_doc_sigla);
        valoreSQL.add(mx_doc_ser);
        valoreSQL.add(mx_doc_num);
        valoreSQL.add(mx_doc_data);
        valoreSQL.add(mx_doc_causale);
        valoreSQL.add(mx_doc_magazzino);
        valoreSQL.add(mx_doc_clifor);
        valoreSQL.add(mx_doc_cli_cognome);
        valoreSQL.add(mx_doc_cli_nome);
        valoreSQL.add(mx_doc_cli_ragsoc);
        valoreSQL.add(mx_doc_cli_indirizzo);
        valoreSQL.add(mx_doc_cli_cap);
        valoreSQL.add(mx_doc_cli_cod_istat);
        valoreSQL.add(mx_doc_cli_cod_iso);
        valoreSQL.add(mx_doc_cli_cod_fiscale);
        valoreSQL.add(mx_doc_cli_piva);
        valoreSQL.add(mx_doc_cli_pers_giuridica);
        valoreSQL.add(mx_doc_cli_note);
        valoreSQL.add(mx_doc_cli_tipo);
        valoreSQL.add(tipo_mov);
        valoreSQL.add(cod_committente);


    }

    /**
     * Prepares the insert into gen_vasi_vinari_mov with 11 placeholders.
     */
    public void insert_gen_vasi_vinari_mov(String azienda,
                                           String sotto_az, String id_mov,
                                           String id_vaso,
                                           String tipo_mov,
                                           String cod_oper, String cod_tipo_vino, String qta_mov,
                                           String icqrf, String cod_committente,
                                           String flg_invio_sian) {
        clear();
        strSQL.add("INSERT INTO gen_vasi_vinari_mov (azienda,sotto_az,id_mov,id_vaso,tipo_mov,cod_oper,cod_tipo_vino,qta_mov,icqrf,cod_committente,flg_invio_sian) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
        tipoinsSQL.add("insert");
        lengthSQL.add(11);
        lastID.add(false);
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        // id_mov, id_vaso and tipo_mov at indexes 2 to 4 are tagged int; tipo_mov is tagged string
        // in insert_c_movimenti and insert_c_movimenti_mx, so the same name is bound differently
        // depending on the table.
        tipovaloreSQL.add("int");
        tipovaloreSQL.add("int");
        tipovaloreSQL.add("int");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        // qta_mov at index 7 is a double, and flg_invio_sian at index 10 is an int.
        tipovaloreSQL.add("double");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("string");
        tipovaloreSQL.add("int");



        valoreSQL.add(azienda);
        valoreSQL.add(sotto_az);
        valoreSQL.add(id_mov);
        valoreSQL.add(id_vaso);
        valoreSQL.add(tipo_mov);
        valoreSQL.add(cod_oper);
        valoreSQL.add(cod_tipo_vino);
        valoreSQL.add(qta_mov);
        valoreSQL.add(icqrf);
        valoreSQL.add(cod_committente);
        valoreSQL.add(flg_invio_sian);


    }


         /**
          * Empties all six lists together so their sizes stay aligned; every builder calls it
          * first, and a caller can also use it to drop a prepared statement.
          */
         public void clear() {
                 valoreSQL.clear();
                 tipoinsSQL.clear();
                 tipovaloreSQL.clear();
                 lastID.clear();
                 lengthSQL.clear();
                 strSQL.clear();
         }

}
