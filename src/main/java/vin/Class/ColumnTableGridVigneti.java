/*
 * Holds one row of an id, a code and a description, each in a final JavaFX property created by the
 * constructor and read back through plain getters; there are no setters.
 */
package vin.Class;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridVigneti{

	/**
	 * Final fields mean the property objects stay the same for the row's life.
	 */
	public final SimpleIntegerProperty column_id;
	public final SimpleStringProperty column_codice;
	public final SimpleStringProperty column_descrizione;

	public ColumnTableGridVigneti(int column_id, String column_codice, String column_descrizione){

		this.column_id = new SimpleIntegerProperty(column_id);
		this.column_codice= new SimpleStringProperty(column_codice);
		this.column_descrizione= new SimpleStringProperty(column_descrizione);

	}
	
	
	public int getColumn_id() {
		return column_id.get();
	}

	public String getColumn_codice() {
		return column_codice.get();
	}

	
	public String getColumn_descrizione() {
		return column_descrizione.get();
	}
	

}
