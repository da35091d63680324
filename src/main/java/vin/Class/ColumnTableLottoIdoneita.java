/*
 * Holds one table row of code, description, lot and quantity as JavaFX properties. Unlike most of
 * the other row classes, it hands out the property objects themselves.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * BEAN table grid colonne
 */
public class ColumnTableLottoIdoneita {

    SimpleStringProperty column_lotto;
    SimpleStringProperty column_codice;
    SimpleStringProperty column_descrizione;
    SimpleDoubleProperty column_qta;

    public ColumnTableLottoIdoneita(String column_codice, String column_descrizione,
            String column_lotto, Double column_qta) {
        this.column_codice = new SimpleStringProperty(column_codice);
        this.column_lotto = new SimpleStringProperty(column_lotto);
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
        this.column_qta = new SimpleDoubleProperty(column_qta);
    }

    /**
     * Returning the property lets callers bind to it or call set on it, which changes this row
     * directly.
     */
    public SimpleStringProperty getColumn_codice() {
        return column_codice;
    }

    public SimpleStringProperty getColumn_descrizione() {
        return column_descrizione;
    }

    public SimpleStringProperty getColumn_lotto() {
        return column_lotto;
    }

    public SimpleDoubleProperty getColumn_qta() {
        return column_qta;
    }

    /**
     * Stores the caller's property object as it is, so this row and the caller share one property
     * and see each other's updates.
     */
    public void setColumn_qta(SimpleDoubleProperty column_qta) {
        this.column_qta = column_qta;
    }

}
