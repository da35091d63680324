/*
 * Holds one row of a JavaFX table as ten observable properties: an integer id, a key, a
 * description, paired codes and descriptions for register, wine and warehouse, and a vintage text.
 * All properties are final and there are no setters, so values change after construction only
 * through the public fields' own set methods. Each getter returns the wrapped value rather than
 * the property.
 */
package vin.Class;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * BEAN table grid colonne
 */
public class ColumnTableKey {

    public final SimpleIntegerProperty column_id;
    public final SimpleStringProperty column_key;
    public final SimpleStringProperty column_descrizione;
    public final SimpleStringProperty column_codregistro;
    public final SimpleStringProperty column_codvino;
    public final SimpleStringProperty column_codmagazzino;
    public final SimpleStringProperty column_annata;
    public final SimpleStringProperty column_descregistro;
    public final SimpleStringProperty column_descvino;
    public final SimpleStringProperty column_descmagazzino;

    /**
     * Codes come before their matching descriptions in the argument list, so swapping two String
     * arguments still compiles but fills the wrong columns.
     */
    public ColumnTableKey(int column_id, String column_key,
            String column_descrizione, String column_codregistro, String column_codvino,
            String column_codmagazzino, String column_annata, String column_descregistro,
            String column_descvino, String column_descmagazzino) {
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_key = new SimpleStringProperty(column_key);
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
        this.column_codregistro = new SimpleStringProperty(column_codregistro);
        this.column_codvino = new SimpleStringProperty(column_codvino);
        this.column_codmagazzino = new SimpleStringProperty(column_codmagazzino);
        this.column_annata = new SimpleStringProperty(column_annata);
        this.column_descregistro = new SimpleStringProperty(column_descregistro);
        this.column_descvino = new SimpleStringProperty(column_descvino);
        this.column_descmagazzino = new SimpleStringProperty(column_descmagazzino);
    }

    ColumnTableKey(String arrayJson) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * These description getters return the names paired with the codes read by
     * getColumn_codregistro, getColumn_codvino and getColumn_codmagazzino.
     */
    public String getColumn_descregistro() {
        return column_descregistro.get();
    }

    public String getColumn_descvino() {
        return column_descvino.get();
    }

    public String getColumn_descmagazzino() {
        return column_descmagazzino.get();
    }

    /**
     * Boxes the int into an Integer, unlike the primitive id getters in the other row classes.
     */
    public Integer getColumn_id() {
        return column_id.get();
    }

    public String getColumn_key() {
        return column_key.get();
    }

    public String getColumn_descrizione() {
        return column_descrizione.get();
    }

    public String getColumn_codregistro() {
        return column_codregistro.get();
    }

    public String getColumn_codvino() {
        return column_codvino.get();
    }

    public String getColumn_codmagazzino() {
        return column_codmagazzino.get();
    }

    public String getColumn_annata() {
        return column_annata.get();
    }
}
