/*
 * Holds one record as nine values, each in its own JavaFX Simple*Property and read back unwrapped
 * through getters; the class has no setters.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableSearchTipoVino {
	SimpleIntegerProperty column_id;
	SimpleStringProperty column_descrizione;
	SimpleStringProperty column_codice;
	SimpleStringProperty column_stato_fisico;
	SimpleStringProperty atto_cert;
	SimpleStringProperty sian_annata;
	SimpleDoubleProperty sian_capacita;
	SimpleDoubleProperty column_litri;
	SimpleStringProperty column_codice_mx;

	/**
	 * Argument order differs from field order: column_codice_mx is the fourth argument, ahead of
	 * column_stato_fisico. The two Double arguments are unboxed, so a null for sian_capacita or
	 * column_litri throws NullPointerException.
	 */
	public ColumnTableSearchTipoVino(int column_id, String column_descrizione, String column_codice,
			String column_codice_mx, String column_stato_fisico, String atto_cert, String sian_annata,
			Double sian_capacita, Double column_litri) {

		this.column_descrizione = new SimpleStringProperty(column_descrizione);
		this.column_codice = new SimpleStringProperty(column_codice);
		this.column_codice_mx = new SimpleStringProperty(column_codice_mx);
		this.column_stato_fisico = new SimpleStringProperty(column_stato_fisico);
		this.atto_cert = new SimpleStringProperty(atto_cert);
		this.column_id = new SimpleIntegerProperty(column_id);
		this.sian_annata = new SimpleStringProperty(sian_annata);
		this.sian_capacita = new SimpleDoubleProperty(sian_capacita);
		this.column_litri = new SimpleDoubleProperty(column_litri);

	}

	/**
	 * Returns sian_annata; this getter and getCapacita do not follow their fields' names.
	 */
	public String getAnno() {
		return sian_annata.get();

	}

	public Double getCapacita() {
		return sian_capacita.get();

	}

	/**
	 * Boxes the stored primitive double, so the result is never null.
	 */
	public Double getColumn_litri() {
		return column_litri.get();
	}

	public String getColumn_descrizione() {
		return column_descrizione.get();
	}

	public String getColumn_codice() {
		return column_codice.get();
	}

	public String getColumn_stato_fisico() {
		return column_stato_fisico.get();
	}

	public String getAtto_cert() {
		return atto_cert.get();
	}

	public int getColumn_id() {
		return column_id.get();
	}

	public String getColumn_codice_mx() {
		return column_codice_mx.get();
	}

}
