/*
 * Holds one table row of an integer id and nine text values, each wrapped in a JavaFX Simple
 * property that the constructor creates. Each getter reads the current value from its property.
 * Each setter builds a fresh property around the new value instead of changing the existing one.
 * No method hands out the property objects themselves, and the fields have package access, so code
 * outside vin.Class sees only plain values through the accessors.
 */
package vin.Class;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableClienti {

    /**
     * The id is a primitive int property, so it always holds a number and its getter can never
     * return null.
     */
    SimpleIntegerProperty column_id;
    SimpleStringProperty column_codice;
    SimpleStringProperty column_descrizione;
    SimpleStringProperty column_ragsoc;
    SimpleStringProperty column_nome;
    SimpleStringProperty column_cognome;
    SimpleStringProperty column_piva;
    SimpleStringProperty column_codfisc;
    SimpleStringProperty column_paeseiso;
    SimpleStringProperty column_istat;

    /**
     * Text arguments are stored as given, so a null string stays null and its getter returns null;
     * the int id cannot be null. Arguments follow the field order, from codice through istat.
     */
    public ColumnTableClienti(int column_id,String column_codice, String column_descrizione,String column_ragsoc,String column_nome,String column_cognome,String column_piva,String column_codfisc,String column_paeseiso,String column_istat) {
        this.column_id=new SimpleIntegerProperty(column_id);
        this.column_codice=new SimpleStringProperty(column_codice);
        this.column_descrizione=new SimpleStringProperty(column_descrizione);
        this.column_ragsoc=new SimpleStringProperty(column_ragsoc);
        this.column_nome=new SimpleStringProperty(column_nome);
        this.column_cognome=new SimpleStringProperty(column_cognome);
        this.column_piva=new SimpleStringProperty(column_piva);
        this.column_codfisc=new SimpleStringProperty(column_codfisc);
        this.column_paeseiso=new SimpleStringProperty(column_paeseiso);
        this.column_istat=new SimpleStringProperty(column_istat);
    }

    public int getColumn_id() {
        return column_id.get();
    }
    /**
     * Replaces the id property object instead of calling set on it. Any code that kept the earlier
     * property, or a listener attached to it, keeps seeing the old value. Every setter in this
     * class works this way.
     */
    public void  setColumn_id(int column_id) {
        this.column_id=new SimpleIntegerProperty(column_id);
    }

    public String getColumn_codice() {
        return column_codice.get();
    }
    public void  setColumn_codice(String column_codice) {
        this.column_codice=new SimpleStringProperty(column_codice);
    }

    public String getColumn_descrizione() {
        return column_descrizione.get();
    }
    public void  setColumn_descrizione(String column_descrizione) {
        this.column_descrizione=new SimpleStringProperty(column_descrizione);
    }

    public String getColumn_ragsoc() {
        return column_ragsoc.get();
    }
    public void  setColumn_ragsoc(String column_ragsoc) {
        this.column_ragsoc=new SimpleStringProperty(column_ragsoc);
    }

    public String getColumn_nome() {
        return column_nome.get();
    }
    public void  setColumn_nome(String column_nome) {
        this.column_nome=new SimpleStringProperty(column_nome);
    }

    public String getColumn_cognome() {
        return column_cognome.get();
    }
    public void  setColumn_cognome(String column_cognome) {
        this.column_cognome=new SimpleStringProperty(column_cognome);
    }

    public String getColumn_piva() {
        return column_piva.get();
    }
    public void  setColumn_piva(String column_piva) {
        this.column_piva=new SimpleStringProperty(column_piva);
    }

    public String getColumn_codfisc() {
        return column_codfisc.get();
    }
    public void  setColumn_codfisc(String column_codfisc) {
        this.column_codfisc=new SimpleStringProperty(column_codfisc);
    }

    public String getColumn_paeseiso() {
        return column_paeseiso.get();
    }
    public void  setColumn_paeseiso(String column_paeseiso) {
        this.column_paeseiso=new SimpleStringProperty(column_paeseiso);
    }

    public String getColumn_istat() {
        return column_istat.get();
    }
    /**
     * Like the other text setters, a null argument gives a property holding null rather than an
     * exception.
     */
    public void  setColumn_istat(String column_istat) {
        this.column_istat=new SimpleStringProperty(column_istat);
    }
}
