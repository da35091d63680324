/*
 * Holds one row of four column values, each wrapped in a JavaFX property by the constructor.
 * Getters return the current primitive or String, and the single setter updates
 * column_giacenzavasca in place.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridSearchVasoGiacenza {

	public SimpleIntegerProperty column_idvasca;
	public SimpleStringProperty column_codicevasca;
	public SimpleStringProperty column_descrvasca;
	public SimpleDoubleProperty column_giacenzavasca;

	public ColumnTableGridSearchVasoGiacenza(int column_idvasca, String column_codicevasca, String column_descrvasca, double column_giacenzavasca){

		this.column_idvasca = new SimpleIntegerProperty(column_idvasca);
		this.column_codicevasca = new SimpleStringProperty(column_codicevasca);
		this.column_descrvasca = new SimpleStringProperty(column_descrvasca);
		this.column_giacenzavasca = new SimpleDoubleProperty(column_giacenzavasca);

	}
	
	public int getColumn_idvasca() {
		return column_idvasca.get();
	}

	public String getColumn_codicevasca() {
		return column_codicevasca.get();
	}

	public String getColumn_descrvasca() {
		return column_descrvasca.get();
	}

	public double getColumn_giacenzavasca() {
		return column_giacenzavasca.get();
	}

	/**
	 * Writes column_giacenzavasca, not a qta field. It calls setValue on the existing property
	 * rather than replacing it, so listeners or bindings on that property see the new value.
	 */
	public void setColumn_qta(Double column_giacenzavasca) {
		this.column_giacenzavasca.setValue(column_giacenzavasca);
	}

}
