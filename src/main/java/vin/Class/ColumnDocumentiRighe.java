/*
 * Holds one record of fifteen values, each wrapped in its own JavaFX property object: two integer
 * ids, nine text values (dates included, kept as text), three doubles and one float. The
 * constructor fills every field from positional arguments. Each getter unwraps the current
 * property with get(), and each setter builds a new property around the new value. No state is
 * shared between instances and no method calls another, so once the object is built the accessors
 * may be used in any order.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Fields have package access, so code in vin.Class can reach the property objects directly as well
 * as through the accessors.
 */
public class ColumnDocumentiRighe {
    SimpleIntegerProperty id_testata;
    SimpleIntegerProperty id;
    SimpleStringProperty azienda;
    SimpleStringProperty sotto_azienda;
    SimpleStringProperty icqrf;
    SimpleStringProperty codice_committente;
    SimpleStringProperty tipo_movimento;
    SimpleStringProperty codice_prodotto;
    SimpleStringProperty nprotocollo_cert;
    SimpleDoubleProperty confezioni;
    SimpleFloatProperty volume_nominale;
    SimpleDoubleProperty qta;
    SimpleDoubleProperty litri;
    SimpleStringProperty data_cert;

    /**
     * Arguments are positional and many share a type (nine String, three double), so swapping two
     * of them still compiles and stores the values in the wrong fields. volume_nominale is a boxed
     * Float that is unboxed for SimpleFloatProperty, so passing null throws NullPointerException
     * before the object exists. Null Strings are accepted and the getters later return them as
     * null.
     */
    public ColumnDocumentiRighe(int id_testata, int id, String azienda, String sotto_azienda, String icqrf, String codice_committente, String tipo_movimento, String codice_prodotto, String nprotocollo_cert, double confezioni, Float volume_nominale, double qta, double litri, String data_cert, String ente_cert) {
        this.id_testata = new SimpleIntegerProperty(id_testata);
        this.id = new SimpleIntegerProperty(id);
        this.azienda = new SimpleStringProperty(azienda);
        this.sotto_azienda = new SimpleStringProperty(sotto_azienda);
        this.icqrf = new SimpleStringProperty(icqrf);
        this.codice_committente = new SimpleStringProperty(codice_committente);
        this.tipo_movimento = new SimpleStringProperty(tipo_movimento);
        this.codice_prodotto = new SimpleStringProperty(codice_prodotto);
        this.nprotocollo_cert = new SimpleStringProperty(nprotocollo_cert);
        this.confezioni = new SimpleDoubleProperty(confezioni);
        this.volume_nominale = new SimpleFloatProperty(volume_nominale);
        this.qta = new SimpleDoubleProperty(qta);
        this.litri = new SimpleDoubleProperty(litri);
        this.data_cert = new SimpleStringProperty(data_cert);
        // ente_cert is declared below the constructor; Java allows this, and because the field has
        // no initializer nothing overwrites the value assigned here.
        this.ente_cert = new SimpleStringProperty(ente_cert);
    }
    SimpleStringProperty ente_cert;


    public int getId_testata() {
        return id_testata.get();
    }

    public void setId_testata(int id_testata) {
        // Replaces the property object instead of calling set() on it. A listener or binding on
        // the previous object sees no change, while getId_testata() reads the new one: after
        // setId_testata(7), getId_testata() returns 7.
        this.id_testata = new SimpleIntegerProperty(id_testata);
    }

    public int getId() {
        return id.get();
    }

    public void setId(int id) {
        this.id = new SimpleIntegerProperty(id);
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

    public String getTipo_movimento() {
        return tipo_movimento.get();
    }

    public void setTipo_movimento(String tipo_movimento) {
        this.tipo_movimento = new SimpleStringProperty(tipo_movimento);
    }

    public String getCodice_prodotto() {
        return codice_prodotto.get();
    }

    public void setCodice_prodotto(String codice_prodotto) {
        this.codice_prodotto = new SimpleStringProperty(codice_prodotto);
    }

    public String getNprotocollo_cert() {
        return nprotocollo_cert.get();
    }

    public void setNprotocollo_cert(String nprotocollo_cert) {
        this.nprotocollo_cert = new SimpleStringProperty(nprotocollo_cert);
    }

    public double getConfezioni() {
        return confezioni.get();
    }

    public void setConfezioni(double confezioni) {
        this.confezioni = new SimpleDoubleProperty(confezioni);
    }

    /**
     * The property's float is autoboxed, so the result is never null even though the constructor
     * and setter take a Float.
     */
    public Float getVolume_nominale() {
        return volume_nominale.get();
    }

    public void setVolume_nominale(Float volume_nominale) {
        // Unboxes the argument, so setVolume_nominale(null) throws NullPointerException and leaves
        // the previous property in place.
        this.volume_nominale = new SimpleFloatProperty(volume_nominale);
    }

    public double getQta() {
        return qta.get();
    }

    public void setQta(double qta) {
        this.qta = new SimpleDoubleProperty(qta);
    }

    public double getLitri() {
        return litri.get();
    }

    public void setLitri(double litri) {
        this.litri = new SimpleDoubleProperty(litri);
    }

    public String getData_cert() {
        return data_cert.get();
    }

    public void setData_cert(String data_cert) {
        this.data_cert = new SimpleStringProperty(data_cert);
    }

    public String getEnte_cert() {
        return ente_cert.get();
    }

    public void setEnte_cert(String ente_cert) {
        this.ente_cert = new SimpleStringProperty(ente_cert);
    }

}
