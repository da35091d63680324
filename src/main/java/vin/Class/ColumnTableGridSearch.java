/*
 * Holds one row of six text values in public final JavaFX properties. The class has no setters,
 * but because the fields are public, callers can still change a value by calling set on its
 * property.
 */
package vin.Class;

import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridSearch {

    public  final SimpleStringProperty column_codice;
    public  final SimpleStringProperty column_ragsoc;
    public  final SimpleStringProperty column_indirizzo;
    public  final SimpleStringProperty column_localita;
    public  final SimpleStringProperty column_cap;
    public  final SimpleStringProperty column_provincia;


    /**
     * Arguments come in the order codice, ragsoc, indirizzo, localita, cap, provincia. Every value
     * is kept as text, including cap, so leading zeros survive; null arguments are stored and
     * their getters return null.
     */
    public ColumnTableGridSearch( String column_codice, String column_ragsoc, String column_indirizzo, String column_localita, String column_cap, String column_provincia) {
        this.column_codice = new SimpleStringProperty(column_codice);
        this.column_ragsoc = new SimpleStringProperty(column_ragsoc);
        this.column_indirizzo = new SimpleStringProperty(column_indirizzo);
        this.column_localita = new SimpleStringProperty(column_localita);
        this.column_cap = new SimpleStringProperty(column_cap);
        this.column_provincia = new SimpleStringProperty(column_provincia);
    }

    public String getColumn_codice() {
        return column_codice.get();
    }
    public String getColumn_ragsoc() {
        return column_ragsoc.get();
    }
    public String getColumn_indirizzo() {
        return column_indirizzo.get();
    }
    public String getColumn_localita() {
        return column_localita.get();
    }
    public String getColumn_cap() {
        return column_cap.get();
    }
    public String getColumn_provincia() {
        return column_provincia.get();
    }

}
