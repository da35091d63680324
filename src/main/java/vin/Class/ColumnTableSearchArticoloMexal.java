/*
 * Holds one row of five string values as JavaFX properties, wrapped by the constructor and read
 * back through getters, with setters that replace the property objects.
 */
package vin.Class;

import javafx.beans.property.SimpleStringProperty;

public class ColumnTableSearchArticoloMexal {

    /**
     * The fields have no access modifier, so only classes in the vin.Class package can reach the
     * property objects directly. column_descrizione and column_codice have no setters, so outside
     * that package they are fixed after construction.
     */
    SimpleStringProperty column_descrizione;
    SimpleStringProperty column_codice;
    SimpleStringProperty column_iva;
    SimpleStringProperty column_um;
    SimpleStringProperty column_codalt;

    public ColumnTableSearchArticoloMexal(String column_descrizione, String column_codice, String column_iva, String column_um, String column_codalt) {
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
        this.column_codice = new SimpleStringProperty(column_codice);
        this.column_iva = new SimpleStringProperty(column_iva);
        this.column_um = new SimpleStringProperty(column_um);
        this.column_codalt = new SimpleStringProperty(column_codalt);
    }

    public String getColumn_descrizione() {
        return column_descrizione.get();
    }

    public String getColumn_codice() {
        return column_codice.get();
    }
    public String getColumn_iva() {
        return column_iva.get();
    }

    /**
     * Replaces the property object instead of setting its value, so anything observing the old
     * column_iva object keeps the old string.
     */
    public void setColumn_iva(String column_iva) {
        this.column_iva = new SimpleStringProperty(column_iva);
    }

    public String getColumn_um() {
        return column_um.get();
    }

    public void setColumn_um(String column_um) {
        this.column_um = new SimpleStringProperty(column_um);
    }

    public String getColumn_codalt() {
        return column_codalt.get();
    }

    public void setColumn_codalt(String column_codalt) {
        this.column_codalt = new SimpleStringProperty(column_codalt);
    }
}
