/*
 * Holds one row of five column values, an id, code, description and two doubles, each wrapped in a
 * JavaFX property by the constructor. Getters unwrap the current values, and the one setter
 * changes column_giacenzavasca in place.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridSearchVasoIdo {

	public SimpleIntegerProperty column_idvasca;
	public SimpleStringProperty column_codicevasca;
	public SimpleStringProperty column_descrvasca;
	public SimpleDoubleProperty column_giacenzavasca;
	public SimpleDoubleProperty column_capacita;

	/**
	 * The two doubles arrive as giacenzavasca first, then capacita. Both share a type, so a
	 * swapped call still compiles.
	 */
	public ColumnTableGridSearchVasoIdo(int column_idvasca, String column_codicevasca, String column_descrvasca, double column_giacenzavasca, double column_capacita){

		this.column_idvasca = new SimpleIntegerProperty(column_idvasca);
		this.column_codicevasca = new SimpleStringProperty(column_codicevasca);
		this.column_descrvasca = new SimpleStringProperty(column_descrvasca);
		this.column_giacenzavasca = new SimpleDoubleProperty(column_giacenzavasca);
		this.column_capacita = new SimpleDoubleProperty(column_capacita);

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

	public double getColumn_capacita() {
		return column_capacita.get();
	}

	/**
	 * Writes column_giacenzavasca through setValue on the existing property, keeping the same
	 * object, so observers of that property are notified.
	 */
	public void setColumn_qta(Double column_giacenzavasca) {
		this.column_giacenzavasca.setValue(column_giacenzavasca);
	}

}
