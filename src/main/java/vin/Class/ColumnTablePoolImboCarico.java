/*
 * Holds one table row of thirteen values as JavaFX properties: ints for column_id and
 * column_nconfezioni, doubles for column_volumenominale, column_qtaKg and column_qtaL, and strings
 * for the rest. The constructor wraps each argument in its own property. Getters unwrap the
 * current value. Setters swap in a brand-new property object instead of writing into the existing
 * one. Because the fields are public, code can also hold a property object directly, and such a
 * reference keeps pointing at the old object once a setter has run.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTablePoolImboCarico {
    public SimpleIntegerProperty column_id;
    public SimpleStringProperty column_codice;
    public SimpleStringProperty column_descrizione;
    public SimpleIntegerProperty column_nconfezioni;
    public SimpleDoubleProperty column_volumenominale;
    public SimpleDoubleProperty column_qtaKg;
    public SimpleDoubleProperty column_qtaL;
    public SimpleStringProperty column_lotto;
    public SimpleStringProperty column_serie;
    public SimpleStringProperty column_da;
    public SimpleStringProperty column_a;
    /**
     * column_totale is held as text even though the quantities beside it are numeric, so no
     * arithmetic is done on it here.
     */
    public SimpleStringProperty column_totale;
    public SimpleStringProperty column_codice_mx;

    /**
     * Each boxed numeric argument is unboxed for the int or double property constructor, so a null
     * column_id, column_nconfezioni, column_volumenominale, column_qtaKg or column_qtaL throws
     * NullPointerException. Null strings are accepted, and their getters later return null.
     */
    public ColumnTablePoolImboCarico(Integer column_id, String column_codice, String column_descrizione, Integer column_nconfezioni, Double column_volumenominale, Double column_qtaKg, Double column_qtaL, String column_lotto, String column_serie, String column_da, String column_a, String column_totale, String column_codice_mx) {
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_codice = new SimpleStringProperty(column_codice);
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
        this.column_nconfezioni = new SimpleIntegerProperty(column_nconfezioni);
        this.column_volumenominale = new SimpleDoubleProperty(column_volumenominale);
        this.column_qtaKg = new SimpleDoubleProperty(column_qtaKg);
        this.column_qtaL = new SimpleDoubleProperty(column_qtaL);
        this.column_lotto = new SimpleStringProperty(column_lotto);
        this.column_serie = new SimpleStringProperty(column_serie);
        this.column_da = new SimpleStringProperty(column_da);
        this.column_a = new SimpleStringProperty(column_a);
        this.column_totale = new SimpleStringProperty(column_totale);
        this.column_codice_mx = new SimpleStringProperty(column_codice_mx);
    }

    public String getColumn_serie() {
        return column_serie.get();
    }

    /**
     * Replaces the property object rather than calling set on it, so listeners or bindings
     * attached to the previous column_serie object are not notified and keep the old value. The
     * same holds for every setter in this class.
     */
    public void setColumn_serie(String column_serie) {
        this.column_serie = new SimpleStringProperty(column_serie);
    }

    public String getColumn_da() {
        return column_da.get();
    }

    public void setColumn_da(String column_da) {
        this.column_da = new SimpleStringProperty(column_da);
    }

    public String getColumn_a() {
        return column_a.get();
    }

    public void setColumn_a(String column_a) {
        this.column_a = new SimpleStringProperty(column_a);
    }

    public String getColumn_totale() {
        return column_totale.get();
    }

    public void setColumn_totale(String column_totale) {
        this.column_totale = new SimpleStringProperty(column_totale);
    }

    /**
     * get() yields a primitive int that is boxed to Integer on return, so this never returns null
     * even though the constructor took an Integer.
     */
    public Integer getColumn_id() {
        return column_id.get();
    }

    public String getColumn_codice() {
        return column_codice.get();
    }

    public String getColumn_codice_mx() {
        return column_codice_mx.get();
    }

    public String getColumn_descrizione() {
        return column_descrizione.get();
    }

    public Integer getColumn_nconfezioni() {
        return column_nconfezioni.get();
    }

    public Double getColumn_volumenominale() {
        return column_volumenominale.get();
    }

    public Double getColumn_qtaKg() {
        return column_qtaKg.get();
    }

    public Double getColumn_qtaL() {
        return column_qtaL.get();
    }

    public String getColumn_lotto() {
        return column_lotto.get();
    }

    public void setColumn_lotto(String column_lotto) {
        this.column_lotto = new SimpleStringProperty(column_lotto);
    }

    public void setColumn_id(Integer column_id) {
        this.column_id = new SimpleIntegerProperty(column_id);
    }

    public void setColumn_codice(String column_codice) {
        this.column_codice = new SimpleStringProperty(column_codice);
    }
    public void setColumn_codice_mx(String column_codice_mx) {
        this.column_codice_mx = new SimpleStringProperty(column_codice_mx);
    }

    public void setColumn_descrizione(String column_descrizione) {
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
    }

    public void setColumn_nconfezioni(Integer column_nconfezioni) {
        this.column_nconfezioni = new SimpleIntegerProperty(column_nconfezioni);
    }

    public void setColumn_volumenominale(Double column_volumenominale) {
        this.column_volumenominale = new SimpleDoubleProperty(column_volumenominale);
    }

    /**
     * Stores the argument into column_qtaKg whatever the parameter is called. A null argument
     * throws NullPointerException when unboxed, leaving the previous property in place.
     */
    public void setColumn_qtaKg(Double column_litri) {
        this.column_qtaKg = new SimpleDoubleProperty(column_litri);
    }
    /**
     * Like the column_qtaKg setter, this builds a new double property, so a value observed through
     * the old column_qtaL object does not change.
     */
    public void setColumn_qtaL(Double column_litri) {
        this.column_qtaL = new SimpleDoubleProperty(column_litri);
    }

}
