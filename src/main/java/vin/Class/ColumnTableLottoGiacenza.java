/*
 * Holds one table row with an mx code, a description, a code and a double quantity in JavaFX
 * properties. Getters return plain values, with a Double for the quantity, and only the quantity
 * can be set.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * BEAN table grid colonne
 */
public class ColumnTableLottoGiacenza {

    SimpleStringProperty column_codice_mx;
    SimpleStringProperty column_codice;
    SimpleStringProperty column_descrizione;
    SimpleDoubleProperty column_qta;

    /**
     * Argument order is mx code, description, code, quantity; a null quantity throws
     * NullPointerException on unboxing.
     */
    public ColumnTableLottoGiacenza(String column_codice_mx, String column_descrizione,
            String column_codice, Double column_qta) {
        this.column_qta = new SimpleDoubleProperty(column_qta);
        this.column_codice = new SimpleStringProperty(column_codice);
        this.column_codice_mx = new SimpleStringProperty(column_codice_mx);
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
    }

    /**
     * Puts a new property object in place, so code bound to the former quantity property keeps the
     * old value.
     */
    public void setColumn_qta(Double column_qta) {
        this.column_qta = new SimpleDoubleProperty(column_qta);
    }

    public String getColumn_codice() {
        return column_codice.get();
    }

    public String getColumn_descrizione() {
        return column_descrizione.get();
    }

    public Double getColumn_qta() {
        return column_qta.get();
    }

    public String getColumn_codice_mx() {
        return column_codice_mx.get();
    }
}
