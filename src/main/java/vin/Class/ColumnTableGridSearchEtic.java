/*
 * Wraps one record of eight values, an int id, three strings, three ints and a double, in JavaFX
 * observable properties. The constructor creates these properties once, and plain getters read
 * them back by unwrapping them. Each setter builds a fresh property object rather than changing
 * the one it holds. Anything that captured or bound to the earlier object keeps seeing the old
 * value, while the getters and public fields see the new one. No method depends on another, so
 * calls may come in any order.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridSearchEtic {
    public SimpleIntegerProperty column_id;
    public SimpleStringProperty column_descrizione;
    public SimpleStringProperty column_prodotto;
    public SimpleStringProperty column_serie;
    public SimpleIntegerProperty column_da;
    public SimpleIntegerProperty column_a;
    public SimpleIntegerProperty column_totale;
    public SimpleDoubleProperty column_qta;

    /**
     * The argument order differs from the field order: column_prodotto comes before
     * column_descrizione here, so callers must pass product, then description. Swapping them still
     * compiles, because both are strings.
     */
    public ColumnTableGridSearchEtic(int column_id, String column_prodotto, String column_descrizione, String column_serie, int column_da, int column_a, int column_totale, double column_qta) {
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_prodotto = new SimpleStringProperty(column_prodotto);
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
        this.column_serie = new SimpleStringProperty(column_serie);
        this.column_da = new SimpleIntegerProperty(column_da);
        this.column_a = new SimpleIntegerProperty(column_a);
        this.column_totale = new SimpleIntegerProperty(column_totale);
        this.column_qta = new SimpleDoubleProperty(column_qta);
    }

    public double getColumn_qta() {
        return column_qta.get();
    }

    /**
     * Replaces the column_qta property object instead of calling set on it, so a listener added to
     * the previous object is not carried over to the new one.
     */
    public void setColumn_qta(double column_qta) {
        this.column_qta = new SimpleDoubleProperty(column_qta);
    }

    public int getColumn_id() {
        return column_id.get();
    }

    public void setColumn_id(int column_id) {
        this.column_id = new SimpleIntegerProperty(column_id);
    }

    public String getColumn_serie() {
        return column_serie.get();
    }

    public void setColumn_serie(String column_serie) {
        this.column_serie = new SimpleStringProperty(column_serie);
    }

    public int getColumn_da() {
        return column_da.get();
    }

    public void setColumn_da(int column_da) {
        this.column_da = new SimpleIntegerProperty(column_da);
    }

    public int getColumn_a() {
        return column_a.get();
    }

    public void setColumn_a(int column_a) {
        this.column_a = new SimpleIntegerProperty(column_a);
    }

    public int getColumn_totale() {
        return column_totale.get();
    }

    public void setColumn_totale(int column_totale) {
        this.column_totale = new SimpleIntegerProperty(column_totale);
    }

    public String getColumn_descrizione() {
        return column_descrizione.get();
    }

    public void setColumn_descrizione(String column_descrizione) {
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
    }

    public String getColumn_prodotto() {
        return column_prodotto.get();
    }

    public void setColumn_prodotto(String column_prodotto) {
        this.column_prodotto = new SimpleStringProperty(column_prodotto);
    }
}
