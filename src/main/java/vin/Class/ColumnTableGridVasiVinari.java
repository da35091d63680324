/*
 * Holds one row of nine column values, each wrapped in a JavaFX property by the constructor. Every
 * field has a getter that unwraps the current property and a setter that stores a brand-new
 * property built from a plain value. Because the fields are public and not final, a reference
 * taken to a property before a setter call points to the replaced object afterwards.
 */
package vin.Class;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridVasiVinari {

	public SimpleIntegerProperty column_id;
	public SimpleStringProperty column_codicevaso;
	public SimpleStringProperty column_tipovaso;
	public SimpleStringProperty column_descrizione;
	public SimpleDoubleProperty column_capacita;
	public SimpleDoubleProperty column_giacenzainiziale;
	public SimpleStringProperty column_tipoprodotto;
	public SimpleDoubleProperty column_giacenza;
	public SimpleBooleanProperty column_invio;

	
	/**
	 * Parameters follow the field order. column_invio is a Boolean that gets unboxed, so null
	 * throws NullPointerException, while a null String simply becomes a property holding null.
	 */
	public ColumnTableGridVasiVinari(int column_id, String column_codicevaso, String column_tipovaso, String column_descrizione, double column_capacita, double column_giacenzainiziale, String column_tipoprodotto, double column_giacenza, Boolean column_invio){

		this.column_id = new SimpleIntegerProperty(column_id);
		this.column_codicevaso=new SimpleStringProperty(column_codicevaso);
		this.column_tipovaso=new SimpleStringProperty(column_tipovaso);
		this.column_descrizione=new SimpleStringProperty(column_descrizione);
		this.column_capacita = new SimpleDoubleProperty(column_capacita);
		this.column_giacenzainiziale=new SimpleDoubleProperty(column_giacenzainiziale);
		this.column_tipoprodotto=new SimpleStringProperty((column_tipoprodotto));
		this.column_giacenza= new SimpleDoubleProperty(column_giacenza);
		this.column_invio= new SimpleBooleanProperty(column_invio);

	}
	
	/**
	 * Replaces the whole property object. Listeners or bindings attached to the old column_id
	 * property remain on that old object. Each setter in this class follows the same pattern.
	 */
	public void setColumn_id(int column_id) {
		this.column_id = new SimpleIntegerProperty(column_id);
	}
	
	public void setColumn_codicevaso(String column_codicevaso) {
		this.column_codicevaso = new SimpleStringProperty(column_codicevaso);
	}
	
	public void setColumn_tipovaso(String column_tipovaso) {
		this.column_tipovaso = new SimpleStringProperty(column_tipovaso);
	}
	
	public void setColumn_descrizione(String column_descrizione) {
		this.column_descrizione = new SimpleStringProperty(column_descrizione);
	}
	
	public void setColumn_capacita(double column_capacita) {
		this.column_capacita = new SimpleDoubleProperty(column_capacita);
	}	
	
	public void setColumn_giacenzainiziale(double column_giacenzainiziale) {
		this.column_giacenzainiziale = new SimpleDoubleProperty(column_giacenzainiziale);
	}	

	public void setColumn_tipoprodotto(String column_tipoprodotto) {
		this.column_tipoprodotto = new SimpleStringProperty(column_tipoprodotto);
	}	
	
	public void setColumn_giacenza(double column_giacenza) {
		this.column_giacenza = new SimpleDoubleProperty(column_giacenza);
	}	
	
	/**
	 * Takes a primitive boolean, so null cannot reach it, whereas the constructor accepts a
	 * Boolean.
	 */
	public void setColumn_invio(boolean column_invio) {
		this.column_invio = new SimpleBooleanProperty(column_invio);
	}	
	/**
	 * Autoboxes the primitive into a Boolean, so the return type is a wrapper even though it is
	 * never null while the field holds a property.
	 */
	public Boolean getColumn_invio() {
		return column_invio.get();
	}
	
	public int getColumn_id() {
		return column_id.get();
	}

	public String getColumn_codicevaso() {
		return column_codicevaso.get();
	}
	
	public String getColumn_tipovaso() {
		return column_tipovaso.get();
	}
	
	public String getColumn_descrizione() {
		return column_descrizione.get();
	}
	

	public double getColumn_capacita() {
		return column_capacita.get();
	}

	public double getColumn_giacenzainiziale() {
		return column_giacenzainiziale.get();
	}

	public String getColumn_tipoprodotto() {
		return column_tipoprodotto.get();
	}

	/**
	 * Returns the current column_giacenza value, which is separate from column_giacenzainiziale;
	 * neither is derived from the other here.
	 */
	public double getColumn_giacenza() {
		return column_giacenza.get();
	}

}
