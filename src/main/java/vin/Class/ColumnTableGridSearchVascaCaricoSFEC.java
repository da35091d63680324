/*
 * Wraps one record of eight values in JavaFX observable properties: an int id, three strings, two
 * doubles, another string and a final double. Each value has a plain getter and setter. Getters
 * unwrap with get(). Setters construct a new property object each time, so the public field is
 * repointed and any earlier reference or listener on the old object no longer tracks the row.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridSearchVascaCaricoSFEC
{
    public SimpleIntegerProperty column_id;
    public SimpleStringProperty column_prodotto;
    public SimpleStringProperty column_prodottodescr;
    public SimpleStringProperty column_vasca;
    public SimpleDoubleProperty column_giacenza;
    public SimpleDoubleProperty column_residuo;
    /**
     * Held as text rather than as a number, so the getter hands back exactly the string the
     * constructor or setter received.
     */
    public SimpleStringProperty column_percigp;
    public SimpleDoubleProperty column_qta;
    /**
     * The arguments map one-to-one to the fields in declaration order, with no validation or null
     * checks on the strings.
     */
    public ColumnTableGridSearchVascaCaricoSFEC(int column_id, String column_prodotto, String column_prodottodescr, String column_vasca,
                                                double column_giacenza, double column_residuo, String column_percigp, double column_qta)
    {
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_prodotto = new SimpleStringProperty(column_prodotto);
        this.column_prodottodescr = new SimpleStringProperty(column_prodottodescr);
        this.column_vasca = new SimpleStringProperty(column_vasca);
        this.column_giacenza = new SimpleDoubleProperty(column_giacenza);
        this.column_residuo = new SimpleDoubleProperty(column_residuo);
        this.column_percigp = new SimpleStringProperty(column_percigp);
        this.column_qta = new SimpleDoubleProperty(column_qta);
    }

    public int getColumn_id() {
        return column_id.get();
    }

    public void setColumn_id(int column_id) {
        this.column_id = new SimpleIntegerProperty(column_id);
    }

    public String getColumn_prodotto() {
        return column_prodotto.get();
    }

    public void setColumn_prodotto(String column_prodotto) {
        this.column_prodotto = new SimpleStringProperty(column_prodotto);
    }

    public String getColumn_prodottodescr() {
        return column_prodottodescr.get();
    }

    public void setColumn_prodottodescr(String column_prodottodescr) {
        this.column_prodottodescr = new SimpleStringProperty(column_prodottodescr);
    }

    public String getColumn_vasca() {
        return column_vasca.get();
    }

    public void setColumn_vasca(String column_vasca) {
        this.column_vasca = new SimpleStringProperty(column_vasca);
    }

    public double getColumn_giacenza() {
        return column_giacenza.get();
    }

    public void setColumn_giacenza(double column_giacenza) {
        this.column_giacenza = new SimpleDoubleProperty(column_giacenza);
    }

    public double getColumn_residuo() {
        return column_residuo.get();
    }

    public void setColumn_residuo(double column_residuo) {
        this.column_residuo = new SimpleDoubleProperty(column_residuo);
    }

    public String getColumn_percigp() {
        return column_percigp.get();
    }

    public void setColumn_percigp(String column_percigp) {
        this.column_percigp = new SimpleStringProperty(column_percigp);
    }

    public double getColumn_qta() {
        return column_qta.get();
    }

    /**
     * Like every setter here, this one replaces the property instead of calling set. A value
     * written here is seen through getColumn_qta and the public field, but not by holders of the
     * previous property.
     */
    public void setColumn_qta(double column_qta) {
        this.column_qta = new SimpleDoubleProperty(column_qta);
    }
}
