/*
 * Holds one record as six values, each wrapped in its own JavaFX Simple*Property and read back
 * unwrapped through a getter; there are no setters, so the values do not change through this
 * class's methods once the constructor has run.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableSearchIdoneita {

	SimpleIntegerProperty column_id;
	SimpleStringProperty column_codice;
	SimpleStringProperty column_dataido;
	SimpleStringProperty column_numprot;
	SimpleStringProperty column_entecert;
	SimpleDoubleProperty column_esistenza;

	/**
	 * Parameter column_dataid is stored in field column_dataido. The Double argument is unboxed
	 * when its property is built, so passing null throws NullPointerException.
	 */
	public ColumnTableSearchIdoneita(int column_id, String column_codice, String column_dataid, String column_numprot,
			String column_entecert, Double column_esistenza) {

		this.column_id = new SimpleIntegerProperty(column_id);
		this.column_codice = new SimpleStringProperty(column_codice);
		this.column_dataido = new SimpleStringProperty(column_dataid);
		this.column_numprot = new SimpleStringProperty(column_numprot);
		this.column_entecert = new SimpleStringProperty(column_entecert);
		this.column_esistenza = new SimpleDoubleProperty(column_esistenza);

	}

	public int getColumn_id() {
		return column_id.get();
	}

	public String getColumn_codice() {
		return column_codice.get();
	}

	public String getColumn_dataido() {
		return column_dataido.get();
	}

	public String getColumn_numprot() {
		return column_numprot.get();
	}

	public String getColumn_entecert() {
		return column_entecert.get();
	}

	/**
	 * Boxes the primitive double held by the property, so the result is never null.
	 */
	public Double getColumn_esistenza() {
		return column_esistenza.get();
	}

}
