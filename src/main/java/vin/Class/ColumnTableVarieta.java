/*
 * Row model for a product's grape varieties, with each value kept in a JavaFX property that the
 * getters read. Only the percentage has a setter, and it writes into the same property object the
 * getter reads.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * One grape variety of a product: SIAN variety code, description and percentage.
 */
public class ColumnTableVarieta {

	public SimpleStringProperty column_codice;
	public SimpleStringProperty column_descrizione;
	public SimpleDoubleProperty column_percentuale;

	public ColumnTableVarieta(String column_codice, String column_descrizione, double column_percentuale) {
		this.column_codice = new SimpleStringProperty(column_codice);
		this.column_descrizione = new SimpleStringProperty(column_descrizione);
		this.column_percentuale = new SimpleDoubleProperty(column_percentuale);
	}

	public String getColumn_codice() {
		return column_codice.get();
	}

	public String getColumn_descrizione() {
		return column_descrizione.get();
	}

	public double getColumn_percentuale() {
		return column_percentuale.get();
	}

	/**
	 * A null Double throws NullPointerException when it is unboxed for set.
	 */
	public void setColumn_percentuale(Double column_percentuale) {
		this.column_percentuale.set(column_percentuale);
	}
}
