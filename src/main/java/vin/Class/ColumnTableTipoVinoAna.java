/*
 * Holds one record as five values, each in its own JavaFX Simple*Property and read through
 * getters; only column_precancellato has a setter.
 */
package vin.Class;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableTipoVinoAna {

	SimpleIntegerProperty column_id;
	SimpleStringProperty column_codice;
	SimpleStringProperty column_descrizione;
	SimpleStringProperty column_mexal;
	SimpleIntegerProperty column_precancellato;

	/**
	 * The Integer column_precancellato is unboxed into its property, so a null argument throws
	 * NullPointerException.
	 */
	public ColumnTableTipoVinoAna(int column_id, String column_codice, String column_descrizione, String column_mexal,
			Integer column_precancellato) {

		this.column_id = new SimpleIntegerProperty(column_id);
		this.column_codice = new SimpleStringProperty(column_codice);
		this.column_descrizione = new SimpleStringProperty(column_descrizione);
		this.column_mexal = new SimpleStringProperty(column_mexal);
		this.column_precancellato = new SimpleIntegerProperty(column_precancellato);

	}

	/**
	 * Returns a boxed int, never null.
	 */
	public Integer getColumn_precancellato() {
		return column_precancellato.get();
	}

	/**
	 * Builds a new property instead of setting the current one, so listeners on the earlier
	 * instance miss the change.
	 */
	public void setColumn_precancellato(Integer column_precancellato) {
		this.column_precancellato = new SimpleIntegerProperty(column_precancellato);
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

	public String getColumn_mexal() {
		return column_mexal.get();
	}

}
