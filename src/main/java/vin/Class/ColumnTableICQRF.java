/*
 * Holds one row of seven column values, an int id and six Strings, each wrapped in a JavaFX
 * property. Every field has a getter that unwraps the current property and a setter that replaces
 * the property with a new one. Because the fields are public and reassigned by setters, anything
 * holding an earlier property object does not see later changes.
 */
package vin.Class;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableICQRF{

	public SimpleIntegerProperty column_id;
	public SimpleStringProperty column_descrizione;
	public SimpleStringProperty column_azienda;
	public SimpleStringProperty column_sottoaz;
	public SimpleStringProperty column_magazzino;
	public SimpleStringProperty column_icqrf;
	public SimpleStringProperty column_codcommittente;

	/**
	 * Fields are assigned in a different order from the parameters. Each is matched by name, so
	 * the order has no effect. column_descrizione comes second in the argument list.
	 */
	public ColumnTableICQRF(int column_id, String column_descrizione, String column_azienda, String column_sottoaz, String column_magazzino, String column_icqrf, String column_codcommittente){

		this.column_id = new SimpleIntegerProperty(column_id);
		this.column_azienda = new SimpleStringProperty(column_azienda);
		this.column_sottoaz = new SimpleStringProperty(column_sottoaz);
		this.column_magazzino = new SimpleStringProperty(column_magazzino);
		this.column_icqrf = new SimpleStringProperty(column_icqrf);
		this.column_codcommittente = new SimpleStringProperty(column_codcommittente);
		this.column_descrizione = new SimpleStringProperty(column_descrizione);

	}
	
	public int getColumn_id() {
		return column_id.get();
	}
	
	/**
	 * Builds a new property rather than setting the existing one; every setter in this class
	 * behaves the same way.
	 */
	public void setColumn_id(int column_id) {
		this.column_id = new SimpleIntegerProperty(column_id);
	}

	public String getColumn_descrizione() {
		return column_descrizione.get();
	}
	
	public void setColumn_descrizione(String column_descrizione) {
		this.column_descrizione = new SimpleStringProperty(column_descrizione);
	}
	

	public String getColumn_azienda() {
		return column_azienda.get();
	}
	
	public void setColumn_azienda(String column_azienda) {
		this.column_azienda = new SimpleStringProperty(column_azienda);
	}

	public String getColumn_sottoaz() {
		return column_sottoaz.get();
	}
	
	public void setColumn_sottoaz(String column_sottoaz) {
		this.column_sottoaz = new SimpleStringProperty(column_sottoaz);
	}
	

	public String getColumn_magazzino() {
		return column_magazzino.get();
	}
	
	public void setColumn_magazzino(String column_magazzino) {
		this.column_magazzino = new SimpleStringProperty(column_magazzino);
	}

	public String getColumn_icqrf() {
		return column_icqrf.get();
	}
	
	public void setColumn_icqrf(String column_icqrf) {
		this.column_icqrf = new SimpleStringProperty(column_icqrf);
	}

	public String getColumn_codcommittente() {
		return column_codcommittente.get();
	}
	
	public void setColumn_codcommittente(String column_codcommittente) {
		this.column_codcommittente = new SimpleStringProperty(column_codcommittente);
	}

}
