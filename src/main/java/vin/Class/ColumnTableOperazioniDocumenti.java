/*
 * Holds one table row for a document operation: integer id, progressive number, date, operation
 * text, sigla, series and number, plus a checked flag. The data properties are public and final
 * and are read by getters that return int or String. The checked flag is a private property
 * reached through checkedProperty, and getChecked and setChecked both work through it.
 */
package vin.Class;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * BEAN table grid colonne
 */
public class ColumnTableOperazioniDocumenti {

	
    /**
     * Final fields keep the same property objects for the row's whole life, but their values can
     * still be changed through set on the public properties.
     */
    public final SimpleIntegerProperty column_id;    
    public final SimpleIntegerProperty column_progressivo;
    public final SimpleStringProperty column_data;
    public final SimpleStringProperty column_operazione;
    public final SimpleStringProperty column_sigla;
    public final SimpleIntegerProperty column_serie;
    public final SimpleIntegerProperty column_numero;
        
    private SimpleBooleanProperty checked;

    /**
     * Progressive is the last argument although its field is declared second; a null checked
     * throws NullPointerException on unboxing.
     */
    public ColumnTableOperazioniDocumenti(Boolean checked, int column_id, String column_data, 
    		String column_operazione, String column_sigla, int column_serie,
                              int column_numero, int column_progressivo) {

        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_data = new SimpleStringProperty(column_data);        
        this.column_operazione = new SimpleStringProperty(column_operazione);
        this.column_sigla = new SimpleStringProperty(column_sigla);
        this.column_serie = new SimpleIntegerProperty(column_serie);
        this.column_numero = new SimpleIntegerProperty(column_numero);
        
        this.checked = new SimpleBooleanProperty(checked);
        this.column_progressivo =  new SimpleIntegerProperty(column_progressivo);
    }

    public SimpleBooleanProperty checkedProperty(){
        return checked;
    }
    public Boolean getChecked(){
        return checkedProperty().get();
    }
    /**
     * Writes into the existing property rather than replacing it, so bindings on checkedProperty
     * follow the change.
     */
    public void setChecked(Boolean checked){
        checkedProperty().set(checked);
    }
    
    
    public int getColumn_id() {
        return column_id.get();
    }
    public int getColumn_progressivo() {
        return column_progressivo.get();
    }
    public String getColumn_data() {
        return column_data.get();
    }
    public String getColumn_sigla() {
        return column_sigla.get();
    }
    public String getColumn_operazione() {
        return column_operazione.get();
    }
    public int getColumn_serie() {
        return column_serie.get();
    }
    public int getColumn_numero() {
        return column_numero.get();
    }
}
