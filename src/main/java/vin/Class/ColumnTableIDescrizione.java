/*
 * Holds an id and a description, each in a JavaFX property. Getters unwrap them, setters replace
 * them with new properties, and toString yields the description.
 */
package vin.Class;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableIDescrizione {

	public SimpleIntegerProperty column_id;
	public SimpleStringProperty column_descrizione;

	public ColumnTableIDescrizione(int column_id, String column_descrizione){

		this.column_id = new SimpleIntegerProperty(column_id);
		this.column_descrizione = new SimpleStringProperty(column_descrizione);

	}
	
	/**
	 * Returns the value of column_id, not a separate field.
	 */
	public int getColumn_idvasca() {
		return column_id.get();
	}

	public String getColumn_descrizione() {
		return column_descrizione.get();
	}
	
	public void setColumn_id(int column_id) {
		this.column_id= new SimpleIntegerProperty(column_id);
	}
	
	public void setColumn_descrizione(String column_descrizione) {
		this.column_descrizione= new SimpleStringProperty(column_descrizione);
	}
	
	/**
	 * Returns the description alone, so any code that turns this object into text shows only it.
	 * If the description is null, the result is null.
	 */
	@Override
	public String toString(){
		return this.getColumn_descrizione();
	}

}
