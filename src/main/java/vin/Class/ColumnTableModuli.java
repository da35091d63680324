/*
 * Holds a row with an integer id, a description and an integer visibility flag in JavaFX
 * properties. toString returns the description, so the row appears as that text wherever its
 * string form is used.
 */
package vin.Class;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * BEAN table grid colonne
 */
public class ColumnTableModuli {

    public SimpleIntegerProperty column_id;
    public SimpleStringProperty column_descrizione;
    public SimpleIntegerProperty column_visibile;

    public ColumnTableModuli(int column_id, String column_descrizione, int column_visibile) {
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_visibile = new SimpleIntegerProperty(column_visibile);
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
    }

    /**
     * The value comes from column_id, the same property that setColumn_id replaces.
     */
    public int getColumn_idvasca() {
        return column_id.get();
    }

    public int getColumn_visibile() {
        return column_visibile.get();
    }

    public String getColumn_descrizione() {
        return column_descrizione.get();
    }

    /**
     * These setters assign new property objects to the public fields rather than setting the
     * current ones.
     */
    public void setColumn_id(int column_id) {
        this.column_id = new SimpleIntegerProperty(column_id);
    }

    public void setColumn_visibile(int column_id) {
        this.column_visibile = new SimpleIntegerProperty(column_id);
    }

    public void setColumn_descrizione(String column_descrizione) {
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
    }

    /**
     * Returns null when the description is null.
     */
    @Override
    public String toString() {
        return this.getColumn_descrizione();
    }
}
