/*
 * Holds one table row of code, description and lot text in JavaFX string properties, all set once
 * by the constructor.
 */
package vin.Class;

import javafx.beans.property.SimpleStringProperty;

/**
 * BEAN table grid colonne
 */
public class ColumnTableLotto {

    SimpleStringProperty column_lotto;
    SimpleStringProperty column_codice;
    SimpleStringProperty column_descrizione;

    public ColumnTableLotto(String column_codice, String column_descrizione,
                            String column_lotto) {
        this.column_codice = new SimpleStringProperty(column_codice);
        this.column_lotto = new SimpleStringProperty(column_lotto);
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
    }

    /**
     * Getters return the property objects themselves, not their strings, so callers can bind to
     * them or change them in place.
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
}
