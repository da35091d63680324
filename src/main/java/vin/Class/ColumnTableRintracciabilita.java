/*
 * Holds one row of twelve values, each kept as a SimpleStringProperty, so the quantities in
 * column_qta, column_litri and column_pezzi are never parsed or checked here. Unlike the other row
 * types, its getters return the property objects themselves and its setters store the caller's
 * property object directly. A caller can therefore change a value in place through a returned
 * property, and listeners on that object are notified. One property object can also end up shared
 * between rows or with other code.
 */
package vin.Class;

import javafx.beans.property.SimpleStringProperty;

public class ColumnTableRintracciabilita {
    public SimpleStringProperty column_id;
    public SimpleStringProperty column_dataoper;
    public SimpleStringProperty column_codoper;
    public SimpleStringProperty column_prodstato;
    public SimpleStringProperty column_prodotto;
    public SimpleStringProperty column_numprotido;
    public SimpleStringProperty column_dataido;
    public SimpleStringProperty column_entecert;
    public SimpleStringProperty column_codlotto;
    public SimpleStringProperty column_qta;
    public SimpleStringProperty column_litri;
    public SimpleStringProperty column_pezzi;

    /**
     * Every argument is a String, so nulls are accepted and become property values of null.
     * Arguments must be passed in this order, with column_pezzi last.
     */
    public ColumnTableRintracciabilita(String column_id, String column_dataoper, String column_codoper, String column_prodstato, String column_prodotto, String column_numprotido, String column_dataido, String column_entecert, String column_codlotto, String column_qta, String column_litri, String column_pezzi) {
        this.column_id = new SimpleStringProperty(column_id);
        this.column_dataoper = new SimpleStringProperty(column_dataoper);
        this.column_codoper = new SimpleStringProperty(column_codoper);
        this.column_prodstato = new SimpleStringProperty(column_prodstato);
        this.column_prodotto = new SimpleStringProperty(column_prodotto);
        this.column_numprotido = new SimpleStringProperty(column_numprotido);
        this.column_dataido = new SimpleStringProperty(column_dataido);
        this.column_entecert = new SimpleStringProperty(column_entecert);
        this.column_codlotto = new SimpleStringProperty(column_codlotto);
        this.column_qta = new SimpleStringProperty(column_qta);
        this.column_litri = new SimpleStringProperty(column_litri);
        this.column_pezzi = new SimpleStringProperty(column_pezzi);
    }

    /**
     * Returns the live field object, not a copy, so calling set on the result changes this row's
     * value.
     */
    public SimpleStringProperty getColumn_pezzi() {
        return column_pezzi;
    }

    /**
     * Stores the given object by reference. A null argument makes later getColumn_pezzi calls
     * return null, and a property shared with another row makes both rows change together.
     */
    public void setColumn_pezzi(SimpleStringProperty column_pezzi) {
        this.column_pezzi = column_pezzi;
    }

    public SimpleStringProperty getColumn_id() {
        return column_id;
    }

    /**
     * As with every setter here, the row keeps the caller's object, so later changes the caller
     * makes to it show up in column_id.
     */
    public void setColumn_id(SimpleStringProperty column_id) {
        this.column_id = column_id;
    }

    public SimpleStringProperty getColumn_dataoper() {
        return column_dataoper;
    }

    public void setColumn_dataoper(SimpleStringProperty column_dataoper) {
        this.column_dataoper = column_dataoper;
    }

    public SimpleStringProperty getColumn_codoper() {
        return column_codoper;
    }

    public void setColumn_codoper(SimpleStringProperty column_codoper) {
        this.column_codoper = column_codoper;
    }

    public SimpleStringProperty getColumn_prodstato() {
        return column_prodstato;
    }

    public void setColumn_prodstato(SimpleStringProperty column_prodstato) {
        this.column_prodstato = column_prodstato;
    }

    public SimpleStringProperty getColumn_prodotto() {
        return column_prodotto;
    }

    public void setColumn_prodotto(SimpleStringProperty column_prodotto) {
        this.column_prodotto = column_prodotto;
    }

    public SimpleStringProperty getColumn_numprotido() {
        return column_numprotido;
    }

    public void setColumn_numprotido(SimpleStringProperty column_numprotido) {
        this.column_numprotido = column_numprotido;
    }

    public SimpleStringProperty getColumn_dataido() {
        return column_dataido;
    }

    public void setColumn_dataido(SimpleStringProperty column_dataido) {
        this.column_dataido = column_dataido;
    }

    public SimpleStringProperty getColumn_entecert() {
        return column_entecert;
    }

    public void setColumn_entecert(SimpleStringProperty column_entecert) {
        this.column_entecert = column_entecert;
    }

    public SimpleStringProperty getColumn_codlotto() {
        return column_codlotto;
    }

    public void setColumn_codlotto(SimpleStringProperty column_codlotto) {
        this.column_codlotto = column_codlotto;
    }

    public SimpleStringProperty getColumn_qta() {
        return column_qta;
    }

    public void setColumn_qta(SimpleStringProperty column_qta) {
        this.column_qta = column_qta;
    }

    public SimpleStringProperty getColumn_litri() {
        return column_litri;
    }

    public void setColumn_litri(SimpleStringProperty column_litri) {
        this.column_litri = column_litri;
    }
}
