/*
 * Wraps an id, a code and a description in public final JavaFX properties for one table row, with
 * getters that read the current values.
 */
package vin.Class;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableCodiceDescrizione {

    public  final SimpleIntegerProperty column_id;
    public  final SimpleStringProperty column_codice;
    public  final SimpleStringProperty column_descrizione;

    /**
     * The Integer id is unboxed when its property is built, so a null id throws
     * NullPointerException here; null strings are kept.
     */
    public ColumnTableCodiceDescrizione(Integer column_id, String column_codice, String column_descrizione) {
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_codice = new SimpleStringProperty(column_codice);
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
    }
    public String getColumn_codice() {
        return column_codice.get();
    }
    public String getColumn_descrizione() {
        return column_descrizione.get();
    }
    public int getColumn_id() {
        return column_id.get();
    }

}
