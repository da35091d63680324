/*
 * Row model for a JFoenix tree table: an integer id and a description are stored as JavaFX
 * properties, with getters that unwrap them.
 */
package vin.Class;

import com.jfoenix.controls.datamodels.treetable.RecursiveTreeObject;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Extending RecursiveTreeObject lets instances be wrapped as tree items and hold child items.
 */
public class CodiceEnteCertificatore extends RecursiveTreeObject<CodiceEnteCertificatore>{
    /**
     * Public, so code can read or bind the properties directly as well as through the getters.
     */
    public SimpleIntegerProperty column_id;
    public SimpleStringProperty column_descrizione;
      
    public CodiceEnteCertificatore(int column_id, String column_descrizione) {        
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
    }
    
    public String getColumn_descrizione() {
        return column_descrizione.get();
    }

    public void setColumn_descrizione(String column_prodotto) {
        this.column_descrizione = new SimpleStringProperty(column_prodotto);
    }
    
    public int getColumn_id() {
        return column_id.get();
    }

    public void setColumn_id(int column_id) {
        this.column_id = new SimpleIntegerProperty(column_id);
    }
}
