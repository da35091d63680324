/*
 * Holds an integer id and nine text values, each wrapped in a public JavaFX property. The
 * constructor fills them by position; getters unwrap the current property and setters swap in a
 * new one. Because the fields are public, callers can also read or replace the property objects
 * directly, bypassing the accessors.
 */
package vin.Class;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTabellaObbiettivi {

    /**
     * column_id is the only integer field. The constructor assigns the text fields declared after
     * it, which Java permits because none of them has an initializer.
     */
    public SimpleIntegerProperty column_id;

    /**
     * All nine text parameters are String, so only their position ties them to fields: swapping
     * column_percpiu and column_percmeno compiles and stores each in the other's field.
     */
    public ColumnTabellaObbiettivi
            (int column_id, String column_obbiettivo, String column_categoria, String column_anno, String column_kgceppo, String column_gradomin, String column_percpiu, String column_percmeno, String column_supperc, String column_prezzo) {
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_obbiettivo = new SimpleStringProperty(column_obbiettivo);
        this.column_categoria = new SimpleStringProperty(column_categoria);
        this.column_anno = new SimpleStringProperty(column_anno);
        // Numeric-looking values such as column_kgceppo, column_gradomin and column_prezzo are
        // kept as text and not parsed. "12,5" and "12.5" are therefore stored as different
        // strings, and any arithmetic needs conversion by the caller.
        this.column_kgceppo = new SimpleStringProperty(column_kgceppo);
        this.column_gradomin = new SimpleStringProperty(column_gradomin);
        this.column_percpiu = new SimpleStringProperty(column_percpiu);
        this.column_percmeno = new SimpleStringProperty(column_percmeno);
        this.column_supperc = new SimpleStringProperty(column_supperc);
        this.column_prezzo = new SimpleStringProperty(column_prezzo);
    }

    public SimpleStringProperty column_obbiettivo;
    public SimpleStringProperty column_categoria;
    public SimpleStringProperty column_anno;
    public SimpleStringProperty column_kgceppo;
    public SimpleStringProperty column_gradomin;
    public SimpleStringProperty column_percpiu;
    public SimpleStringProperty column_percmeno;
    public SimpleStringProperty column_supperc;
    public SimpleStringProperty column_prezzo;

    public int getColumn_id() {
        return column_id.get();
    }

    public void setColumn_id(int column_id) {
        // Assigns a new property; code that read the old column_id object through the public field
        // keeps the previous value.
        this.column_id = new SimpleIntegerProperty(column_id);
    }

    public String getColumn_obbiettivo() {
        return column_obbiettivo.get();
    }

    public void setColumn_obbiettivo(String column_obbiettivo) {
        this.column_obbiettivo = new SimpleStringProperty(column_obbiettivo);
    }

    public String getColumn_categoria() {
        return column_categoria.get();
    }

    public void setColumn_categoria(String column_categoria) {
        this.column_categoria = new SimpleStringProperty(column_categoria);
    }

    public String getColumn_anno() {
        return column_anno.get();
    }

    public void setColumn_anno(String column_anno) {
        this.column_anno = new SimpleStringProperty(column_anno);
    }

    public String getColumn_kgceppo() {
        return column_kgceppo.get();
    }

    public void setColumn_kgceppo(String column_kgceppo) {
        this.column_kgceppo = new SimpleStringProperty(column_kgceppo);
    }

    public String getColumn_gradomin() {
        return column_gradomin.get();
    }

    public void setColumn_gradomin(String column_gradomin) {
        this.column_gradomin = new SimpleStringProperty(column_gradomin);
    }

    public String getColumn_percpiu() {
        return column_percpiu.get();
    }

    public void setColumn_percpiu(String column_percpiu) {
        this.column_percpiu = new SimpleStringProperty(column_percpiu);
    }

    public String getColumn_percmeno() {
        return column_percmeno.get();
    }

    public void setColumn_percmeno(String column_percmeno) {
        this.column_percmeno = new SimpleStringProperty(column_percmeno);
    }

    public String getColumn_supperc() {
        return column_supperc.get();
    }

    public void setColumn_supperc(String column_supperc) {
        this.column_supperc = new SimpleStringProperty(column_supperc);
    }

    public String getColumn_prezzo() {
        return column_prezzo.get();
    }

    public void setColumn_prezzo(String column_prezzo) {
        // Null is accepted here and later returned by getColumn_prezzo().
        this.column_prezzo = new SimpleStringProperty(column_prezzo);
    }




}
