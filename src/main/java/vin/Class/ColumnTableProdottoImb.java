/*
 * Holds one row of twelve values as JavaFX properties, with the same layout as
 * ColumnTablePoolImboCarico except that a single double column_litri replaces column_qtaKg and
 * column_qtaL. The constructor wraps each argument, getters unwrap the current values, and setters
 * replace the whole property object rather than setting its value. Code holding one of the public
 * property objects directly therefore keeps seeing the old value after a setter call.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableProdottoImb {
    public SimpleIntegerProperty column_id;
    public SimpleStringProperty column_codice;
    public SimpleStringProperty column_descrizione;
    public SimpleIntegerProperty column_nconfezioni;
    public SimpleDoubleProperty column_volumenominale;
    public SimpleDoubleProperty column_litri;
    public SimpleStringProperty column_lotto;
    public SimpleStringProperty column_serie;
    public SimpleStringProperty column_da;
    public SimpleStringProperty column_a;
    public SimpleStringProperty column_totale;
    public SimpleStringProperty column_codice_mx;

    /**
     * The four boxed numeric arguments are unboxed for the primitive property constructors, so a
     * null column_id, column_nconfezioni, column_volumenominale or column_litri throws
     * NullPointerException. Arguments must follow this order, with column_codice_mx last.
     */
    public ColumnTableProdottoImb(Integer column_id, String column_codice, String column_descrizione, Integer column_nconfezioni, Double column_volumenominale, Double column_litri, String column_lotto, String column_serie, String column_da, String column_a, String column_totale, String column_codice_mx) {
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_codice = new SimpleStringProperty(column_codice);
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
        this.column_nconfezioni = new SimpleIntegerProperty(column_nconfezioni);
        this.column_volumenominale = new SimpleDoubleProperty(column_volumenominale);
        this.column_litri = new SimpleDoubleProperty(column_litri);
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
     * Installs a new property object, so listeners or bindings on the previous column_serie object
     * see no change. The same applies to every setter below.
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
     * Boxes the primitive int, so the returned Integer is never null.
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

    /**
     * Returns the current value of column_litri boxed as a Double: whatever was last passed to the
     * constructor or to setColumn_litri.
     */
    public Double getColumn_litri() {
        return column_litri.get();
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
     * A null argument throws NullPointerException during unboxing before the assignment, leaving
     * the previous column_litri property in place.
     */
    public void setColumn_litri(Double column_litri) {
        this.column_litri = new SimpleDoubleProperty(column_litri);
    }


}
