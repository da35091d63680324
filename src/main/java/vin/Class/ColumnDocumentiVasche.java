/*
 * Holds nine values in JavaFX property objects: three integer ids, five text codes and a double
 * quantity. The constructor fills them in argument order. Getters unwrap the current property and
 * setters replace it with a new one, so a getter always reflects the last setter call for its
 * field.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnDocumentiVasche {
    SimpleIntegerProperty id_riga;
    SimpleIntegerProperty id_vaso;
    SimpleIntegerProperty id;
    SimpleStringProperty azienda;
    SimpleStringProperty sotto_azienda;
    SimpleStringProperty icqrf;
    SimpleStringProperty codice_committente;
    SimpleStringProperty codice_prodotto;
    /**
     * qta is a primitive double, so it cannot be null, and fractional quantities such as 12.75 are
     * stored unchanged.
     */
    SimpleDoubleProperty qta;

    /**
     * The argument order is id_riga, id_vaso, id, which differs from the accessor order below. The
     * three int parameters are interchangeable to the compiler, so a misordered call stores ids in
     * the wrong fields without error.
     */
    public ColumnDocumentiVasche(int id_riga, int id_vaso, int id, String azienda, String sotto_azienda, String icqrf, String codice_committente, String codice_prodotto, double qta) {
        this.id_riga = new SimpleIntegerProperty(id_riga);
        this.id_vaso = new SimpleIntegerProperty(id_vaso);
        this.id = new SimpleIntegerProperty(id);
        this.azienda = new SimpleStringProperty(azienda);
        this.sotto_azienda = new SimpleStringProperty(sotto_azienda);
        this.icqrf = new SimpleStringProperty(icqrf);
        this.codice_committente = new SimpleStringProperty(codice_committente);
        this.codice_prodotto = new SimpleStringProperty(codice_prodotto);
        this.qta = new SimpleDoubleProperty(qta);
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

    public int getId_riga() {
        return id_riga.get();
    }

    public void setId_riga(int id_riga) {
        this.id_riga = new SimpleIntegerProperty(id_riga);
    }

    public int getId_vaso() {
        return id_vaso.get();
    }

    public void setId_vaso(int id_vaso) {
        // Replaces the property object; a reference to the former id_vaso property keeps the old
        // value.
        this.id_vaso = new SimpleIntegerProperty(id_vaso);
    }

    public String getCodice_prodotto() {
        return codice_prodotto.get();
    }

    public void setCodice_prodotto(String codice_prodotto) {
        this.codice_prodotto = new SimpleStringProperty(codice_prodotto);
    }

    public double getQta() {
        return qta.get();
    }

    public void setQta(double qta) {
        this.qta = new SimpleDoubleProperty(qta);
    }

}
