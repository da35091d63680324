/*
 * Holds one row of five read-only column values plus a checked flag, each wrapped in a JavaFX
 * property. The fields are final, so the property objects never change after construction. Only
 * checked has a setter, and it writes into the existing property. checkedProperty() exposes that
 * same property for binding.
 */
package vin.Class;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridSearchVinoFinito {

	
	public final SimpleIntegerProperty column_id;
	public final SimpleStringProperty column_codoperazione;
	public final SimpleStringProperty column_dataoper;
	public final SimpleDoubleProperty column_qta;
	public final SimpleStringProperty column_lavbr;
	public final SimpleBooleanProperty checked;

	
	/**
	 * checked comes first and is a Boolean that is unboxed into the property, so null throws
	 * NullPointerException.
	 */
	public ColumnTableGridSearchVinoFinito(Boolean checked,int column_id, String column_codoperazione, String column_dataoper, double column_qta, String column_lavbr){

		this.column_id = new SimpleIntegerProperty(column_id);
		this.column_codoperazione= new SimpleStringProperty(column_codoperazione);
		this.column_dataoper= new SimpleStringProperty(column_dataoper);
		this.column_qta= new SimpleDoubleProperty(column_qta);
		this.column_lavbr= new SimpleStringProperty(column_lavbr);
		this.checked= new SimpleBooleanProperty(checked);

	}
	
	/**
	 * Returns the live property itself under the JavaFX name-plus-Property convention. A control
	 * bound to it reads and writes this row's checked value directly.
	 */
	public SimpleBooleanProperty checkedProperty(){
		return this.checked;
	}
    
    /**
     * Sets through checkedProperty() on the same final object, so listeners and bound controls see
     * the change. A null argument throws NullPointerException on unboxing.
     */
    public void setChecked(Boolean cheked){
    	this.checkedProperty().set(cheked);
    }
	
	public boolean getChecked() {
		return checked.get();
	}
	
	public int getColumn_id() {
		return column_id.get();
	}

	public String getColumn_codoperazione() {
		return column_codoperazione.get();
	}
	public String getColumn_dataoper() {
		return column_dataoper.get();
	}
	

	public double getColumn_qta() {
		return column_qta.get();
	}
	

	public String getColumn_lavbr() {
		return column_lavbr.get();
	}
}
