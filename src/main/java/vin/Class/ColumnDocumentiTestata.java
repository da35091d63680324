/*
 * Holds one record of twenty-five values, each in its own JavaFX property: five integers (id,
 * serie, numero, causale and magazzino) and twenty Strings kept exactly as given. The constructor
 * is the only place all fields are filled. Afterwards, getters unwrap whichever property object a
 * field currently holds, and setters replace that object with a new one. Instances share no state,
 * and nothing here validates, parses or cross-checks the values, so any consistency between fields
 * is left to the caller.
 */
package vin.Class;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Fields are package-private and not final; setters reassign them, and other code in vin.Class can
 * also reach them directly.
 */
public class ColumnDocumentiTestata {
    SimpleIntegerProperty id;
    SimpleStringProperty codice_operazione;
    SimpleStringProperty azienda;
    SimpleStringProperty sotto_azienda;
    SimpleStringProperty icqrf;
    SimpleStringProperty codice_committente;
    /**
     * The date is held as text and never parsed here, so its format is whatever the caller
     * supplies, and an invalid date is stored unchanged.
     */
    SimpleStringProperty data_operazione;
    SimpleStringProperty sigla_documento;
    /**
     * Only these four and id are integers; every other field in this class is a String.
     */
    SimpleIntegerProperty serie_documento;
    SimpleIntegerProperty numero_documento;
    SimpleIntegerProperty causale_documento;
    SimpleIntegerProperty magazzino_documento;
    SimpleStringProperty cliente_documento;
    SimpleStringProperty personaGiuridica_documento;
    SimpleStringProperty ragsoc_documento;
    SimpleStringProperty nomeCli_documento;
    SimpleStringProperty cognomeCli_documento;
    SimpleStringProperty indirizzoCli_documento;
    /**
     * Codes like this one are stored as String, so a value such as "00100" keeps its leading
     * zeros, which an int property would reduce to 100.
     */
    SimpleStringProperty capCli_documento;
    SimpleStringProperty codiceIstat_documento;
    SimpleStringProperty codiceISO_documento;
    SimpleStringProperty codiceFiscale_documento;
    SimpleStringProperty pivaCli_documento;
    SimpleStringProperty note_documento;
    SimpleStringProperty tipoCli_documento;

    /**
     * Takes twenty-five positional arguments, five int and twenty String, in field declaration
     * order. Consecutive String parameters are interchangeable to the compiler, so a call that
     * swaps nomeCli_documento and cognomeCli_documento compiles and stores each in the other's
     * field. Null Strings are stored and returned as null; int arguments cannot be null.
     */
    public ColumnDocumentiTestata(int id, String codice_operazione, String azienda, String sotto_azienda, String icqrf,
                                  String codice_committente, String data_operazione, String sigla_documento,
                                  int serie_documento, int numero_documento, int causale_documento,
                                  int magazzino_documento, String cliente_documento, String personaGiuridica_documento,
                                  String ragsoc_documento, String nomeCli_documento, String cognomeCli_documento,
                                  String indirizzoCli_documento, String capCli_documento, String codiceIstat_documento,
                                  String codiceISO_documento, String codiceFiscale_documento, String pivaCli_documento,
                                  String note_documento, String tipoCli_documento) {
        this.id = new SimpleIntegerProperty(id);
        this.codice_operazione = new SimpleStringProperty(codice_operazione);
        this.azienda = new SimpleStringProperty(azienda);
        this.sotto_azienda = new SimpleStringProperty(sotto_azienda);
        this.icqrf = new SimpleStringProperty(icqrf);
        this.codice_committente = new SimpleStringProperty(codice_committente);
        this.data_operazione = new SimpleStringProperty(data_operazione);
        this.sigla_documento = new SimpleStringProperty(sigla_documento);
        this.serie_documento = new SimpleIntegerProperty(serie_documento);
        this.numero_documento = new SimpleIntegerProperty(numero_documento);
        this.causale_documento = new SimpleIntegerProperty(causale_documento);
        this.magazzino_documento = new SimpleIntegerProperty(magazzino_documento);
        this.cliente_documento = new SimpleStringProperty(cliente_documento);
        this.personaGiuridica_documento = new SimpleStringProperty(personaGiuridica_documento);
        this.ragsoc_documento = new SimpleStringProperty(ragsoc_documento);
        this.nomeCli_documento = new SimpleStringProperty(nomeCli_documento);
        this.cognomeCli_documento = new SimpleStringProperty(cognomeCli_documento);
        this.indirizzoCli_documento = new SimpleStringProperty(indirizzoCli_documento);
        this.capCli_documento = new SimpleStringProperty(capCli_documento);
        this.codiceIstat_documento = new SimpleStringProperty(codiceIstat_documento);
        this.codiceISO_documento = new SimpleStringProperty(codiceISO_documento);
        this.codiceFiscale_documento = new SimpleStringProperty(codiceFiscale_documento);
        this.pivaCli_documento = new SimpleStringProperty(pivaCli_documento);
        this.note_documento = new SimpleStringProperty(note_documento);
        this.tipoCli_documento = new SimpleStringProperty(tipoCli_documento);
    }

    public int getId() {
        // Reads the property currently held in id. The constructor sets every field and setters
        // always assign a new non-null property, so getters never meet a null property, though
        // String getters can return null values.
        return id.get();
    }

    /**
     * Builds a new property rather than updating the existing one. Anything holding or listening
     * to the old object keeps the earlier value, while getId() returns the new one.
     */
    public void setId(int id) {
        this.id = new SimpleIntegerProperty(id);
    }

    public String getCodice_operazione() {
        return codice_operazione.get();
    }

    public void setCodice_operazione(String codice_operazione) {
        this.codice_operazione = new SimpleStringProperty(codice_operazione);
    }

    public String getAzienda() {
        return azienda.get();
    }

    public void setAzienda(String azienda) {
        this.azienda = new SimpleStringProperty(azienda);
    }

    public String getSotto_azienda() {
        return sotto_azienda.get();
    }

    public void setSotto_azienda(String sotto_azienda) {
        this.sotto_azienda = new SimpleStringProperty(sotto_azienda);
    }

    public String getIcqrf() {
        return icqrf.get();
    }

    public void setIcqrf(String icqrf) {
        this.icqrf = new SimpleStringProperty(icqrf);
    }

    public String getCodice_committente() {
        return codice_committente.get();
    }

    public void setCodice_committente(String codice_committente) {
        this.codice_committente = new SimpleStringProperty(codice_committente);
    }

    public String getData_operazione() {
        return data_operazione.get();
    }

    public void setData_operazione(String data_operazione) {
        this.data_operazione = new SimpleStringProperty(data_operazione);
    }

    public String getSigla_documento() {
        return sigla_documento.get();
    }

    public void setSigla_documento(String sigla_documento) {
        this.sigla_documento = new SimpleStringProperty(sigla_documento);
    }

    public int getSerie_documento() {
        return serie_documento.get();
    }

    public void setSerie_documento(int serie_documento) {
        this.serie_documento = new SimpleIntegerProperty(serie_documento);
    }

    public int getNumero_documento() {
        return numero_documento.get();
    }

    /**
     * Example: after setNumero_documento(42), getNumero_documento() returns 42, but a reference to
     * the numero_documento property taken earlier still reports the constructor's value.
     */
    public void setNumero_documento(int numero_documento) {
        this.numero_documento = new SimpleIntegerProperty(numero_documento);
    }

    public int getCausale_documento() {
        return causale_documento.get();
    }

    public void setCausale_documento(int causale_documento) {
        this.causale_documento = new SimpleIntegerProperty(causale_documento);
    }

    public int getMagazzino_documento() {
        return magazzino_documento.get();
    }

    public void setMagazzino_documento(int magazzino_documento) {
        this.magazzino_documento = new SimpleIntegerProperty(magazzino_documento);
    }

    public String getCliente_documento() {
        return cliente_documento.get();
    }

    public void setCliente_documento(String cliente_documento) {
        this.cliente_documento = new SimpleStringProperty(cliente_documento);
    }

    /**
     * The fields from cliente_documento to tipoCli_documento are independent; nothing here checks
     * that they agree with one another.
     */
    public String getPersonaGiuridica_documento() {
        return personaGiuridica_documento.get();
    }

    public void setPersonaGiuridica_documento(String personaGiuridica_documento) {
        this.personaGiuridica_documento = new SimpleStringProperty(personaGiuridica_documento);
    }

    public String getRagsoc_documento() {
        return ragsoc_documento.get();
    }

    public void setRagsoc_documento(String ragsoc_documento) {
        this.ragsoc_documento = new SimpleStringProperty(ragsoc_documento);
    }

    public String getNomeCli_documento() {
        return nomeCli_documento.get();
    }

    public void setNomeCli_documento(String nomeCli_documento) {
        this.nomeCli_documento = new SimpleStringProperty(nomeCli_documento);
    }

    public String getCognomeCli_documento() {
        return cognomeCli_documento.get();
    }

    public void setCognomeCli_documento(String cognomeCli_documento) {
        this.cognomeCli_documento = new SimpleStringProperty(cognomeCli_documento);
    }

    public String getIndirizzoCli_documento() {
        return indirizzoCli_documento.get();
    }

    public void setIndirizzoCli_documento(String indirizzoCli_documento) {
        this.indirizzoCli_documento = new SimpleStringProperty(indirizzoCli_documento);
    }

    public String getCapCli_documento() {
        return capCli_documento.get();
    }

    public void setCapCli_documento(String capCli_documento) {
        this.capCli_documento = new SimpleStringProperty(capCli_documento);
    }

    public String getCodiceIstat_documento() {
        return codiceIstat_documento.get();
    }

    public void setCodiceIstat_documento(String codiceIstat_documento) {
        this.codiceIstat_documento = new SimpleStringProperty(codiceIstat_documento);
    }

    public String getCodiceISO_documento() {
        return codiceISO_documento.get();
    }

    public void setCodiceISO_documento(String codiceISO_documento) {
        this.codiceISO_documento = new SimpleStringProperty(codiceISO_documento);
    }

    public String getCodiceFiscale_documento() {
        return codiceFiscale_documento.get();
    }

    public void setCodiceFiscale_documento(String codiceFiscale_documento) {
        this.codiceFiscale_documento = new SimpleStringProperty(codiceFiscale_documento);
    }

    public String getPivaCli_documento() {
        return pivaCli_documento.get();
    }

    public void setPivaCli_documento(String pivaCli_documento) {
        this.pivaCli_documento = new SimpleStringProperty(pivaCli_documento);
    }

    /**
     * No trimming or length limit is applied; the note comes back exactly as stored, including
     * empty or null.
     */
    public String getNote_documento() {
        return note_documento.get();
    }

    public void setNote_documento(String note_documento) {
        this.note_documento = new SimpleStringProperty(note_documento);
    }

    public String getTipoCli_documento() {
        return tipoCli_documento.get();
    }

    /**
     * Like every String setter in this class, accepts null and stores it; getTipoCli_documento()
     * then returns null.
     */
    public void setTipoCli_documento(String tipoCli_documento) {
        this.tipoCli_documento = new SimpleStringProperty(tipoCli_documento);
    }

}
