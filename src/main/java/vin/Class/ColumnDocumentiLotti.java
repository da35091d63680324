/*
 * Row model for a documents-and-lots table holding two integer ids, six strings and a quantity,
 * each wrapped in a JavaFX property. Getters read the current property values, and each setter
 * stores a new property holding the value it gets.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * No xxxProperty methods are declared, so outside this package the values are reached only through
 * the getters and setters.
 */
public class ColumnDocumentiLotti {
    /**
     * Package-private, so other classes in vin.Class can read the properties directly.
     */
    SimpleIntegerProperty id_riga;
    SimpleIntegerProperty id;
    SimpleStringProperty azienda;    
    SimpleStringProperty sotto_azienda;
    SimpleStringProperty icqrf;
    SimpleStringProperty codice_committente;
    SimpleStringProperty codice_lotto;
    SimpleStringProperty codice_articolo_gestionale;
    SimpleDoubleProperty qta;

    /**
     * Arguments wrap one-to-one into the fields in declaration order. id_riga comes before id, so
     * swapping the two int arguments still compiles but stores them crosswise. A null string is
     * kept as the property value, and its getter then returns null.
     */
    public ColumnDocumentiLotti(int id_riga, int id, String azienda, String sotto_azienda, String icqrf, String codice_committente, String codice_lotto, String codice_articolo_gestionale, double qta) {        
        this.id_riga = new SimpleIntegerProperty(id_riga);
        this.id = new SimpleIntegerProperty(id);
        this.azienda = new SimpleStringProperty(azienda);
        this.sotto_azienda = new SimpleStringProperty(sotto_azienda);
        this.icqrf = new SimpleStringProperty(icqrf);
        this.codice_committente = new SimpleStringProperty(codice_committente);
        this.codice_lotto = new SimpleStringProperty(codice_lotto);
        this.codice_articolo_gestionale = new SimpleStringProperty(codice_articolo_gestionale);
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

    public String getCodice_lotto() {
        return codice_lotto.get();
    }

    public void setCodice_lotto(String codice_lotto) {
        this.codice_lotto = new SimpleStringProperty(codice_lotto);
    }

    public String getCodice_articolo_gestionale() {
        return codice_articolo_gestionale.get();
    }

    public void setCodice_articolo_gestionale(String codice_articolo_gestionale) {
        this.codice_articolo_gestionale = new SimpleStringProperty(codice_articolo_gestionale);
    }

    public double getQta() {
        return qta.get();
    }

    public void setQta(double qta) {
        this.qta = new SimpleDoubleProperty(qta);
    }
    
}
