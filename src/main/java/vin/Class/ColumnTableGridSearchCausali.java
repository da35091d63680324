/*
 * Holds a code and a description for one table row in public final JavaFX properties; null
 * arguments are stored, and the getters return null for them.
 */
package vin.Class;

import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridSearchCausali {
    public   final SimpleStringProperty column_codice;
    public   final SimpleStringProperty column_descrizione;

    public ColumnTableGridSearchCausali( String column_codice, String column_descrizione) {
        this.column_codice = new SimpleStringProperty(column_codice);
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
    }

    public String getColumn_descrizione() {
        return column_descrizione.get();
    }
    public String getColumn_codice() {
        return column_codice.get();
    }




}
