/*
 * Holds one row of a JavaFX table as four wrapped values: the integer column_id, the strings
 * column_descrizione and column_codoper, and the integer column_ordine. The constructor wraps each
 * argument in its own property, each getter unwraps the current value, and each setter installs a
 * new property object instead of changing the existing one.
 */
package vin.Class;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableOrdineOperazioni {

    public SimpleIntegerProperty column_id;
    public SimpleStringProperty column_descrizione;
    public SimpleStringProperty column_codoper;
    public SimpleIntegerProperty column_ordine;

    /**
     * Arguments go straight into new wrappers with no check, so a null string is kept and its
     * getter returns null.
     */
    public ColumnTableOrdineOperazioni(int column_id, String column_descrizione, String column_codoper, int column_ordine) {
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
        this.column_codoper = new SimpleStringProperty(column_codoper);
        this.column_ordine = new SimpleIntegerProperty(column_ordine);

    }

    public int getColumn_id() {
        return column_id.get();
    }

    /**
     * Because a new wrapper replaces the old one, a listener or binding on the previous column_id
     * object never sees this value. The other three setters behave the same way.
     */
    public void setColumn_id(int column_id) {
        this.column_id = new SimpleIntegerProperty(column_id);
    }

    public String getColumn_descrizione() {
        return column_descrizione.get();
    }

    public void setColumn_descrizione(String column_descrizione) {
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
    }

    public String getColumn_codoper() {
        return column_codoper.get();
    }

    public void setColumn_codoper(String column_codoper) {
        this.column_codoper = new SimpleStringProperty(column_codoper);
    }

    public int getColumn_ordine() {
        return column_ordine.get();
    }

    public void setColumn_ordine(int column_ordine) {
        this.column_ordine = new SimpleIntegerProperty(column_ordine);
    }

}
