/*
 * Holds one row of a JavaFX table with sixteen values, all in JavaFX property wrappers: one
 * integer, fourteen strings and one double. Compared with ColumnTablePoolCompleta, it keeps
 * column_tenorezucchero as a plain string instead of a CodiceDescrizione, has a single column_qta
 * in place of the column_qtaL and column_qtaKg pair, and names the total column_tot. The
 * constructor wraps each argument, the getters unwrap the current value, and the setters replace
 * the wrapper rather than updating it.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTablePoolCompletaImbottigliato {

    /**
     * Every field is public, so outside code can reach the wrappers directly without the getters
     * and setters.
     */
    public SimpleIntegerProperty column_id;
    public SimpleStringProperty column_prodotto;
    public SimpleStringProperty column_prodottodescr;
    public SimpleStringProperty column_prodottomexal;
    public SimpleStringProperty column_prodottodescrmexal;
    public SimpleStringProperty column_serie;
    public SimpleStringProperty column_da;
    public SimpleStringProperty column_a;
    /**
     * column_da, column_a and column_tot are strings, so any ordering or arithmetic on them must
     * parse first. As text, "9" compares greater than "10".
     */
    public SimpleStringProperty column_tot;
    public SimpleStringProperty column_percigp;
    public SimpleStringProperty column_titoloalcoltot;
    public SimpleStringProperty column_titoloalcolpot;
    public SimpleStringProperty column_titoloalcoleff;
    /**
     * A plain string property, so only the text passed in is kept, not a code and description
     * pair.
     */
    public SimpleStringProperty column_tenorezucchero;
    public SimpleStringProperty column_lotto;
    /**
     * column_qta is the only numeric quantity in the row. A whole number such as 6 is held as 6.0.
     */
    public SimpleDoubleProperty column_qta;

    /**
     * The parameters follow the field order exactly: the integer, fourteen strings, then the
     * double. The fourteen adjacent Strings can be swapped without any compile error, so each must
     * be matched by position.
     */
    public ColumnTablePoolCompletaImbottigliato(int column_id, String column_prodotto, String column_prodottodescr, String column_prodottomexal, String column_prodottodescrmexal, String column_serie, String column_da, String column_a, String column_tot, String column_percigp, String column_titoloalcoltot, String column_titoloalcolpot, String column_titoloalcoleff, String column_tenorezucchero, String column_lotto, double column_qta) {
        // Each argument gets a new wrapper with no check. A null String is kept, and the matching
        // getter returns null rather than an empty string.
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_prodotto = new SimpleStringProperty(column_prodotto);
        this.column_prodottodescr = new SimpleStringProperty(column_prodottodescr);
        this.column_prodottomexal = new SimpleStringProperty(column_prodottomexal);
        this.column_prodottodescrmexal = new SimpleStringProperty(column_prodottodescrmexal);
        this.column_serie = new SimpleStringProperty(column_serie);
        this.column_da = new SimpleStringProperty(column_da);
        this.column_a = new SimpleStringProperty(column_a);
        this.column_tot = new SimpleStringProperty(column_tot);
        this.column_percigp = new SimpleStringProperty(column_percigp);
        this.column_titoloalcoltot = new SimpleStringProperty(column_titoloalcoltot);
        this.column_titoloalcolpot = new SimpleStringProperty(column_titoloalcolpot);
        this.column_titoloalcoleff = new SimpleStringProperty(column_titoloalcoleff);
        this.column_tenorezucchero = new SimpleStringProperty(column_tenorezucchero);
        this.column_lotto = new SimpleStringProperty(column_lotto);
        this.column_qta = new SimpleDoubleProperty(column_qta);
    }

    /**
     * Each getter reads the value inside the current wrapper. If outside code assigns null to the
     * public field, the getter throws NullPointerException.
     */
    public int getColumn_id() {
        return column_id.get();
    }

    public String getColumn_lotto() {
        return column_lotto.get();
    }

    public void setColumn_lotto(String column_lotto) {
        this.column_lotto = new SimpleStringProperty(column_lotto);
    }

    /**
     * Installs a new wrapper, so a listener on the previous column_id property keeps the old
     * value.
     */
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

    public String getColumn_prodottomexal() {
        return column_prodottomexal.get();
    }

    public void setColumn_prodottomexal(String column_prodottomexal) {
        this.column_prodottomexal = new SimpleStringProperty(column_prodottomexal);
    }

    public String getColumn_prodottodescrmexal() {
        return column_prodottodescrmexal.get();
    }

    public void setColumn_prodottodescrmexal(String column_prodottodescrmexal) {
        this.column_prodottodescrmexal = new SimpleStringProperty(column_prodottodescrmexal);
    }

    public String getColumn_serie() {
        return column_serie.get();
    }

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

    public String getColumn_tot() {
        return column_tot.get();
    }

    /**
     * Replaces column_tot on its own. column_da and column_a are not touched, so keeping the three
     * consistent is up to the caller.
     */
    public void setColumn_tot(String column_tot) {
        this.column_tot = new SimpleStringProperty(column_tot);
    }

    public String getColumn_percigp() {
        return column_percigp.get();
    }

    public void setColumn_percigp(String column_percigp) {
        this.column_percigp = new SimpleStringProperty(column_percigp);
    }

    public String getColumn_titoloalcoltot() {
        return column_titoloalcoltot.get();
    }

    public void setColumn_titoloalcoltot(String column_titoloalcoltot) {
        this.column_titoloalcoltot = new SimpleStringProperty(column_titoloalcoltot);
    }

    public String getColumn_titoloalcolpot() {
        return column_titoloalcolpot.get();
    }

    public void setColumn_titoloalcolpot(String column_titoloalcolpot) {
        this.column_titoloalcolpot = new SimpleStringProperty(column_titoloalcolpot);
    }

    public String getColumn_titoloalcoleff() {
        return column_titoloalcoleff.get();
    }

    public void setColumn_titoloalcoleff(String column_titoloalcoleff) {
        this.column_titoloalcoleff = new SimpleStringProperty(column_titoloalcoleff);
    }

    public String getColumn_tenorezucchero() {
        return column_tenorezucchero.get();
    }

    /**
     * Takes plain text, unlike the setter of the same name in ColumnTablePoolCompleta, which takes
     * a CodiceDescrizione.
     */
    public void setColumn_tenorezucchero(String column_tenorezucchero) {
        this.column_tenorezucchero = new SimpleStringProperty(column_tenorezucchero);
    }

    public double getColumn_qta() {
        return column_qta.get();
    }

    /**
     * Like the other setters, this swaps in a fresh SimpleDoubleProperty, so anything bound to the
     * old one stops tracking this row.
     */
    public void setColumn_qta(double column_qta) {
        this.column_qta = new SimpleDoubleProperty(column_qta);
    }

}
