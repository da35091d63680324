/*
 * Holds one table row of an integer id and ten text values as JavaFX properties, created once by
 * the constructor. Getters read the current values. Setters replace the whole property object, so
 * only code that reads through the getters after a set sees the new value.
 */
package vin.Class;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGeneraFileDRWEBSoggetti {

   /**
    * The fields have package access, so other classes in vin.Class can read or replace them
    * directly without the accessors.
    */
   SimpleIntegerProperty column_id;
   SimpleStringProperty column_codice;
   SimpleStringProperty column_codfisc;
   SimpleStringProperty column_codiceistat;
   SimpleStringProperty column_paeseiso;
   SimpleStringProperty column_ragsoc;
   SimpleStringProperty column_nome;
   SimpleStringProperty column_cognome;
   SimpleStringProperty column_indirizzo;
   SimpleStringProperty column_stato;
   SimpleStringProperty column_piva;

    /**
     * Arguments follow the field declaration order: id first, then codice through piva. A null id
     * throws NullPointerException when unboxed; any null string is stored as null and its getter
     * returns null.
     */
    public ColumnTableGeneraFileDRWEBSoggetti(Integer column_id, String column_codice, String column_codfisc, String column_codiceistat, String column_paeseiso, String column_ragsoc,String column_nome,String column_cognome,String column_indirizzo,String column_stato,String column_piva) {
        this.column_id =new SimpleIntegerProperty( column_id);
        this.column_codice =new SimpleStringProperty( column_codice);
        this.column_codfisc =new SimpleStringProperty( column_codfisc);
        this.column_codiceistat =new SimpleStringProperty( column_codiceistat);
        this.column_paeseiso =new SimpleStringProperty(column_paeseiso);
        this.column_ragsoc =new SimpleStringProperty(column_ragsoc);
        this.column_nome =new SimpleStringProperty(column_nome);
        this.column_cognome =new SimpleStringProperty(column_cognome);
        this.column_indirizzo =new SimpleStringProperty(column_indirizzo);
        this.column_stato =new SimpleStringProperty(column_stato);
        this.column_piva =new SimpleStringProperty(column_piva);
    }

    /**
     * Returns the primitive int boxed to Integer, so it is never null.
     */
    public Integer getColumn_id() {
        return column_id.get();
    }
    /**
     * Builds a new property instead of calling set on the existing one. A listener or binding
     * attached to the old property keeps the previous value, and a null argument throws
     * NullPointerException on unboxing.
     */
    public void  setColumn_id(Integer column_id) {
        this.column_id=new SimpleIntegerProperty( column_id);
    }

    public String getColumn_codice() {
        return column_codice.get();
    }
    /**
     * The string setters likewise replace the property; null is accepted and stored.
     */
    public void  setColumn_codice(String column_codice) {
        this.column_codice=new SimpleStringProperty( column_codice);
    }

    public String getColumn_codfisc() {
        return column_codfisc.get();
    }
    public void  setColumn_codfisc(String column_codfisc) {
        this.column_codfisc=new SimpleStringProperty( column_codfisc);
    }

    public String getColumn_codiceistat() {
        return column_codiceistat.get();
    }
    public void  setColumn_codiceistat(String column_codiceistat) {
        this.column_codiceistat=new SimpleStringProperty( column_codiceistat);
    }

    public String getColumn_paeseiso() {
        return column_paeseiso.get();
    }
    public void  setColumn_paeseiso(String column_paeseiso) {
        this.column_paeseiso=new SimpleStringProperty( column_paeseiso);
    }

    public String getColumn_ragsoc() {
        return column_ragsoc.get();
    }
    public void  setColumn_ragsoc(String column_ragsoc) {
        this.column_ragsoc=new SimpleStringProperty( column_ragsoc);
    }

    public String getColumn_nome() {
        return column_nome.get();
    }
    public void  setColumn_nome(String column_nome) {
        this.column_nome=new SimpleStringProperty( column_nome);
    }

    public String getColumn_cognome() {
        return column_cognome.get();
    }
    public void  setColumn_cognome(String column_cognome) {
        this.column_cognome=new SimpleStringProperty( column_cognome);
    }

    public String getColumn_indirizzo() {
        return column_indirizzo.get();
    }
    public void  setColumn_indirizzo(String column_indirizzo) {
        this.column_indirizzo=new SimpleStringProperty( column_indirizzo);
    }

    public String getColumn_stato() {
        return column_stato.get();
    }
    public void  setColumn_stato(String column_stato) {
        this.column_stato=new SimpleStringProperty( column_stato);
    }

    public String getColumn_piva() {
        return column_piva.get();
    }
    /**
     * The old piva property object is dropped and a new one holds the value, as with every setter
     * above.
     */
    public void  setColumn_piva(String column_piva) {
        this.column_piva=new SimpleStringProperty( column_piva);
    }


}
