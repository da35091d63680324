/*
 * Holds one parameter row for a JavaFX table: column_id, column_codice, column_str and the boolean
 * column_valore, each wrapped in a property. Access is mixed. column_id and column_str are read
 * and written as property objects, while column_codice and column_valore go through plain values,
 * and their setters build a fresh property.
 */
package vin.Class;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableParametri {

    public SimpleIntegerProperty column_id;
    public SimpleStringProperty column_codice;
    public SimpleStringProperty column_str;
    public SimpleBooleanProperty column_valore;

    /**
     * column_valore comes third and column_str last, unlike the field order above, so callers must
     * pass (id, codice, valore, str).
     */
    public ColumnTableParametri(int column_id, String column_codice, boolean column_valore, String column_str) {
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_codice = new SimpleStringProperty(column_codice);
        this.column_str = new SimpleStringProperty(column_str);
        this.column_valore = new SimpleBooleanProperty(column_valore);
    }

    public SimpleStringProperty getColumn_str() {
        return column_str;
    }

    /**
     * Stores the given property object itself, so the caller and this row share it from then on,
     * unlike the value-based setters below.
     */
    public void setColumn_str(SimpleStringProperty column_str) {
        this.column_str = column_str;
    }

    public SimpleIntegerProperty getColumn_id() {
        return column_id;
    }

    public void setColumn_id(SimpleIntegerProperty column_id) {
        this.column_id = column_id;
    }

    public String getColumn_codice() {
        return column_codice.get();
    }

    public void setColumn_codice(String column_codice) {
        this.column_codice = new SimpleStringProperty(column_codice);
    }

    public boolean getColumn_valore() {
        return column_valore.get();
    }

    public void setColumn_valore(boolean column_valore) {
        this.column_valore = new SimpleBooleanProperty(column_valore);
    }

    @Override
    public String toString() {
        // Shows column_codice without surrounding spaces. A null codice makes trim() throw
        // NullPointerException.
        return getColumn_codice().trim();
    }

}
