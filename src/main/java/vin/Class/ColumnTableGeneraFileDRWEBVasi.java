/*
 * Holds one table row of an id and four strings as JavaFX properties; getters read the values and
 * setters replace the property objects.
 */
package vin.Class;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGeneraFileDRWEBVasi {

   SimpleIntegerProperty column_id;
   SimpleStringProperty column_codice;
   SimpleStringProperty column_descrizione;
   /**
    * Capacita is kept as text here, so this class does no numeric parsing or checking; a value
    * such as "0,75" is stored unchanged.
    */
   SimpleStringProperty column_capacita;
   SimpleStringProperty column_tipo;

    /**
     * A null id throws NullPointerException when unboxed; null strings are stored, and their
     * getters return null.
     */
    public ColumnTableGeneraFileDRWEBVasi(Integer column_id, String column_codice, String column_descrizione, String column_capacita,String column_tipo) {
        this.column_id =new SimpleIntegerProperty( column_id);
        this.column_codice =new SimpleStringProperty( column_codice);
        this.column_descrizione =new SimpleStringProperty( column_descrizione);
        this.column_capacita =new SimpleStringProperty( column_capacita);
        this.column_tipo =new SimpleStringProperty(column_tipo);
    }

    public Integer getColumn_id() {
        return column_id.get();
    }
    /**
     * Creates a new property rather than updating the existing one, so anything bound to the
     * previous object keeps the old value.
     */
    public void  setColumn_id(Integer column_id) {
        this.column_id=new SimpleIntegerProperty( column_id);
    }

    public String getColumn_codice() {
        return column_codice.get();
    }
    public void  setColumn_codice(String column_codice) {
        this.column_codice=new SimpleStringProperty( column_codice);
    }

    public String getColumn_descrizione() {
        return column_descrizione.get();
    }
    public void  setColumn_descrizione(String column_descrizione) {
        this.column_descrizione=new SimpleStringProperty( column_descrizione);
    }

    public String getColumn_capacita() {
        return column_capacita.get();
    }
    public void  setColumn_capacita(String column_capacita) {
        this.column_capacita=new SimpleStringProperty( column_capacita);
    }

    public String getColumn_tipo() {
        return column_tipo.get();
    }
    public void  setColumn_tipo(String column_tipo) {
        this.column_tipo=new SimpleStringProperty( column_tipo);
    }

}
