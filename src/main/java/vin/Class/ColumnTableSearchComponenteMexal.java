/*
 * Holds one row of six string values as JavaFX properties, matching ColumnTableSearchArticoloMexal
 * with an added column_qta. The constructor wraps each argument, getters read values back, and
 * setters swap in new property objects.
 */
package vin.Class;

import javafx.beans.property.SimpleStringProperty;

public class ColumnTableSearchComponenteMexal {
    /**
     * The fields are package-private, so only classes in vin.Class can touch the property objects
     * directly. column_descrizione and column_codice have no setters.
     */
    SimpleStringProperty column_descrizione;
    SimpleStringProperty column_codice;
    SimpleStringProperty column_iva;
    SimpleStringProperty column_um;
    SimpleStringProperty column_codalt;
    /**
     * column_qta is a string, so quantity values are neither parsed nor checked here, and a null
     * is stored as is.
     */
    SimpleStringProperty column_qta;

    public ColumnTableSearchComponenteMexal(String column_descrizione, String column_codice, String column_iva, String column_um, String column_codalt, String column_qta) {
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
        this.column_codice = new SimpleStringProperty(column_codice);
        this.column_iva = new SimpleStringProperty(column_iva);
        this.column_um = new SimpleStringProperty(column_um);
        this.column_codalt = new SimpleStringProperty(column_codalt);
        this.column_qta = new SimpleStringProperty(column_qta);
    }

    public String getColumn_qta() {
        return column_qta.get();
    }

    /**
     * Builds a new property rather than updating the existing one, so observers of the old
     * column_qta object are not notified.
     */
    public void setColumn_qta(String column_qta) {
        this.column_qta = new SimpleStringProperty(column_qta);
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
