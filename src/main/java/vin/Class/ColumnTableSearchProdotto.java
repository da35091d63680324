/*
 * Holds one record as twelve values, each wrapped in its own JavaFX Simple*Property and unwrapped
 * by a getter. Three values can be replaced through setters. Each setter swaps in a new property
 * object instead of updating the existing one.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableSearchProdotto {
	SimpleIntegerProperty column_id;
	SimpleStringProperty column_descrizione;
	SimpleStringProperty column_codice;
	SimpleStringProperty column_stato_fisico;
	SimpleStringProperty atto_cert;
	SimpleStringProperty sian_annata;
	SimpleStringProperty sian_categoria;
	SimpleDoubleProperty sian_capacita;
	SimpleDoubleProperty column_giacenza;
	SimpleDoubleProperty column_volumenominale;
	SimpleStringProperty column_codice_mx;
	SimpleIntegerProperty column_precancellato;

	/**
	 * Argument order differs from field order: sian_capacita comes before sian_categoria, and
	 * column_codice_mx before column_volumenominale. The three Double arguments and the Integer
	 * argument are unboxed, so a null in any of them throws NullPointerException.
	 */
	public ColumnTableSearchProdotto(int column_id, String column_descrizione, String column_codice,
			String column_stato_fisico, String atto_cert, String sian_annata, Double sian_capacita,
			String sian_categoria, Double column_giacenza, String column_codice_mx, Double column_volumenominale,
			Integer column_precancellato) {

		this.column_descrizione = new SimpleStringProperty(column_descrizione);
		this.column_codice = new SimpleStringProperty(column_codice);
		this.column_stato_fisico = new SimpleStringProperty(column_stato_fisico);
		this.atto_cert = new SimpleStringProperty(atto_cert);
		this.column_id = new SimpleIntegerProperty(column_id);
		this.sian_annata = new SimpleStringProperty(sian_annata);
		this.sian_categoria = new SimpleStringProperty(sian_categoria);
		this.sian_capacita = new SimpleDoubleProperty(sian_capacita);
		this.column_giacenza = new SimpleDoubleProperty(column_giacenza);
		this.column_volumenominale = new SimpleDoubleProperty(column_volumenominale);
		this.column_codice_mx = new SimpleStringProperty(column_codice_mx);
		this.column_precancellato = new SimpleIntegerProperty(column_precancellato);

	}

	/**
	 * Boxes the primitive int held by the property, so the result is never null.
	 */
	public Integer getColumn_precancellato() {
		return column_precancellato.get();
	}

	/**
	 * Creates a new property rather than setting the current one, so a listener or binding on the
	 * earlier instance keeps seeing the old value; a null argument throws NullPointerException on
	 * unboxing.
	 */
	public void setColumn_precancellato(Integer column_precancellato) {
		this.column_precancellato = new SimpleIntegerProperty(column_precancellato);
	}

	public Double getColumn_volumenominale() {
		return column_volumenominale.get();
	}

	public void setColumn_volumenominale(Double column_volumenominale) {
		this.column_volumenominale = new SimpleDoubleProperty(column_volumenominale);
	}

	/**
	 * Reads sian_annata; this getter's name does not follow its field's name, unlike most getters
	 * here.
	 */
	public String getAnno() {
		return sian_annata.get();

	}

	public Double getCapacita() {
		return sian_capacita.get();

	}

	public String getColumn_descrizione() {
		return column_descrizione.get();
	}

	public String getColumn_codice() {
		return column_codice.get();
	}

	public String getColumn_codice_mx() {
		return column_codice_mx.get();
	}

	public String getColumn_stato_fisico() {
		return column_stato_fisico.get();
	}

	public String getAtto_cert() {
		return atto_cert.get();
	}

	/**
	 * Reads sian_categoria under a different name.
	 */
	public String getCategoriaProdotto() {
		return sian_categoria.get();
	}

	public int getColumn_id() {
		return column_id.get();
	}

	public Double getColumn_giacenza() {
		return column_giacenza.get();
	}

	public void setColumn_giacenza(Double column_giacenza) {
		this.column_giacenza = new SimpleDoubleProperty(column_giacenza);
	}

}
