/*
 * Holds one row of id, code and description as JavaFX properties, so a table cell bound to a
 * property sees later value changes; the getters read the current values.
 */
package vin.Class;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

//la classe viene utilizzata per la creazione delle colonne nel 
// colonna vasi
public class Vasi {
    /**
     * The final fields fix which property objects the row holds, but their values can still be
     * changed through them.
     */
    public final SimpleIntegerProperty column_id;
    public final SimpleStringProperty column_codice;
    public final SimpleStringProperty column_descrizione;    

    public Vasi(int column_id, String column_codice, String column_descrizione) {
        
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_codice = new SimpleStringProperty(column_codice);
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
        
    }

    public int getColumn_id() {
        return column_id.get();
    }

    public String getColumn_descrizione() {
        return column_descrizione.get();
    }
    
    public String getColumn_codice() {
        return column_codice.get();
    }
    
    
}
