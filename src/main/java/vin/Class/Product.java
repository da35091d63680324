/*
 * Turns a row of text marks into 46 on/off flags, one per named field, and exposes each flag
 * through a public field and a matching is-getter. The constructor is the only place the flags are
 * derived: position i of the input array sets the i-th flag in declaration order, so the order of
 * the assignments is the contract between callers and this class. Nothing in the class changes a
 * flag after construction, but the fields are public and writable, so other code can.
 */
package vin.Class;

import java.io.Serializable;

public class Product implements Serializable {

    /**
     * Each flag is true only when its input position held exactly "x"; declaration order mirrors
     * the array_campi indices 0 to 45.
     */
    public boolean categoria_prodotto;
    public boolean codice_categoria;
    public boolean atto_certificato;
    public boolean classificazione;
    public boolean codice_dop_igp;
    public boolean perc_igp;
    public boolean ebacchus;
    public boolean provenienza;
    public boolean paese;
    public boolean origine_uve;
    public boolean zona_viticola;
    public boolean varieta;
    public boolean perc_varieta;
    public boolean altre_varieta;
    public boolean sottozona;
    public boolean vigna;
    public boolean colore;
    public boolean menzione;
    public boolean biologico;
    public boolean tenore_zucchero;
    public boolean pratiche_enologiche;
    public boolean annata;
    public boolean perc_annata;
    public boolean tit_alc_pot;
    public boolean tit_alc_eff;
    public boolean tit_alc_tot;
    public boolean massa;
    public boolean stato_fisico;
    public boolean recipiente;
    public boolean qta;
    public boolean volume;
    public boolean data_ido;
    public boolean num_prot_ido;
    public boolean num_serie;
    public boolean inizio_contrassegni;
    public boolean fine_contrassegni;
    public boolean confez;
    public boolean lotto;
    public boolean note;
    public boolean acidita;
    public boolean montegradi;
    public boolean partita;
    public boolean trattamento;
    public boolean metodoPE;
    public boolean gg_invecchiamento;
    public boolean calo;
    

    /**
     * Expects val_campi to hold at least 46 non-null entries. A shorter array throws
     * ArrayIndexOutOfBoundsException, and a null among the first 46 throws NullPointerException
     * from equals. Entries past index 45 are ignored.
     */
    public Product(String[] val_campi) {

        // Size 46 matches the 46 flag fields, so adding or removing a field means changing this
        // size and the index mapping below together.
        boolean[] array_campi = new boolean[46];

        for (int i = 0; i < array_campi.length; i++) {
            // The comparison is exact and case-sensitive: "x" gives true, while "X", " x", "" or
            // any other text gives false. For example {"x", "", "x", ...} sets categoria_prodotto
            // and atto_certificato but leaves codice_categoria false.
            if (val_campi[i].equals("x")) {
                array_campi[i] = true;
            } else {
                array_campi[i] = false;
            }

        }
        // Index i feeds the i-th declared field, ending with array_campi[45] feeding calo;
        // shifting one index here moves every later flag onto the wrong field.
        categoria_prodotto = array_campi[0];
        codice_categoria = array_campi[1];
        atto_certificato = array_campi[2];
        classificazione = array_campi[3];
        codice_dop_igp = array_campi[4];
        perc_igp = array_campi[5];
        ebacchus = array_campi[6];
        provenienza = array_campi[7];
        paese = array_campi[8];
        origine_uve = array_campi[9];
        zona_viticola = array_campi[10];
        varieta = array_campi[11];
        perc_varieta = array_campi[12];
        altre_varieta = array_campi[13];
        sottozona = array_campi[14];
        vigna = array_campi[15];
        colore = array_campi[16];
        menzione = array_campi[17];
        biologico = array_campi[18];
        tenore_zucchero = array_campi[19];
        pratiche_enologiche = array_campi[20];
        annata = array_campi[21];
        perc_annata = array_campi[22];
        tit_alc_pot = array_campi[23];
        tit_alc_eff = array_campi[24];
        tit_alc_tot = array_campi[25];
        massa = array_campi[26];
        stato_fisico = array_campi[27];
        recipiente = array_campi[28];
        qta = array_campi[29];
        volume = array_campi[30];
        data_ido = array_campi[31];
        num_prot_ido = array_campi[32];
        num_serie = array_campi[33];
        inizio_contrassegni = array_campi[34];
        fine_contrassegni = array_campi[35];
        confez = array_campi[36];
        lotto = array_campi[37];
        note = array_campi[38];
        acidita = array_campi[39];
        montegradi = array_campi[40];
        partita = array_campi[41];
        trattamento = array_campi[42];
        metodoPE = array_campi[43];
        gg_invecchiamento = array_campi[44];
        calo = array_campi[45];

    }

    /**
     * The getters return the stored flags unchanged, named in the isName form that JavaBeans uses
     * for boolean properties.
     */
    public boolean isCategoria_prodotto() {
        return categoria_prodotto;
    }

    public boolean isCodice_categoria() {
        return codice_categoria;
    }

    public boolean isAtto_certificato() {
        return atto_certificato;
    }

    public boolean isClassificazione() {
        return classificazione;
    }

    public boolean isCodice_dop_igp() {
        return codice_dop_igp;
    }

    public boolean isPerc_igp() {
        return perc_igp;
    }

    public boolean isEbacchus() {
        return ebacchus;
    }

    public boolean isProvenienza() {
        return provenienza;
    }

    public boolean isPaese() {
        return paese;
    }

    public boolean isOrigine_uve() {
        return origine_uve;
    }

    public boolean isZona_viticola() {
        return zona_viticola;
    }

    public boolean isVarieta() {
        return varieta;
    }

    public boolean isPerc_varieta() {
        return perc_varieta;
    }

    public boolean isAltre_varieta() {
        return altre_varieta;
    }

    public boolean isSottozona() {
        return sottozona;
    }

    public boolean isVigna() {
        return vigna;
    }

    public boolean isColore() {
        return colore;
    }

    public boolean isMenzione() {
        return menzione;
    }

    public boolean isBiologico() {
        return biologico;
    }

    public boolean isTenore_zucchero() {
        return tenore_zucchero;
    }

    public boolean isPratiche_enologiche() {
        return pratiche_enologiche;
    }

    public boolean isAnnata() {
        return annata;
    }

    public boolean isPerc_annata() {
        return perc_annata;
    }

    public boolean isTit_alc_pot() {
        return tit_alc_pot;
    }

    public boolean isTit_alc_eff() {
        return tit_alc_eff;
    }

    public boolean isTit_alc_tot() {
        return tit_alc_tot;
    }

    public boolean isMassa() {
        return massa;
    }

    public boolean isStato_fisico() {
        return stato_fisico;
    }

    public boolean isRecipiente() {
        return recipiente;
    }

    public boolean isQta() {
        return qta;
    }

    public boolean isVolume() {
        return volume;
    }

    public boolean isData_ido() {
        return data_ido;
    }

    public boolean isNum_prot_ido() {
        return num_prot_ido;
    }

    public boolean isNum_serie() {
        return num_serie;
    }

    public boolean isInizio_contrassegni() {
        return inizio_contrassegni;
    }

    public boolean isFine_contrassegni() {
        return fine_contrassegni;
    }

    public boolean isConfez() {
        return confez;
    }

    public boolean isLotto() {
        return lotto;
    }

    public boolean isNote() {
        return note;
    }

    public boolean isAcidita() {
        return acidita;
    }

    public boolean isMontegradi() {
        return montegradi;
    }

    public boolean isPartita() {
        return partita;
    }

    public boolean isTrattamento() {
        return trattamento;
    }

    public boolean isMetodoPE() {
        return metodoPE;
    }

    public boolean isGg_invecchiamento() {
        return gg_invecchiamento;
    }

    public boolean isCalo() {
        return calo;
    }

}
