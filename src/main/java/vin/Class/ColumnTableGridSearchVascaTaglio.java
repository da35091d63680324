/*
 * Holds one row of column values, mostly as JavaFX properties, with column_tenorezucchero kept as
 * a plain CodiceDescrizione reference. The constructor wraps each primitive or String argument in
 * a new property, and the getters unwrap whatever property a field holds at call time. Setters
 * come in two kinds. Those taking a plain value build a fresh property object. Those taking a
 * property store the caller's object itself. Because every field is public, other code can also
 * read or swap a property directly, bypassing the accessors.
 */
package vin.Class;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridSearchVascaTaglio {

		public SimpleIntegerProperty column_idvasca;
		public SimpleStringProperty column_codicevasca;
		public SimpleStringProperty column_descrvasca;
		public SimpleStringProperty column_prodotto_taglio;
		public SimpleStringProperty column_prodottodescr_taglio;
		public SimpleDoubleProperty column_giacenzavasca;
		public SimpleDoubleProperty column_capacita;
		public SimpleDoubleProperty column_qtaKg;
		public SimpleDoubleProperty column_qtaL;
		public SimpleBooleanProperty column_invio;
		public SimpleStringProperty column_percigp;
		public SimpleStringProperty column_titoloalcoltot;
		public SimpleStringProperty column_titoloalcoleff;
		/**
		 * Unlike its neighbours this is not a property: the exact reference handed to the
		 * constructor or setter is stored and returned without copying, and it may be null.
		 */
		public CodiceDescrizione column_tenorezucchero;
		public SimpleStringProperty column_numprotido;
		public SimpleStringProperty column_entecert;
		public SimpleStringProperty column_dataido;
		
		/**
		 * Parameters do not follow the field order: the four doubles come as giacenzavasca,
		 * capacita, qtaL, qtaKg, then the two product strings, then numprotido, entecert, dataido,
		 * the two titolo strings, percigp, the CodiceDescrizione and the flag. Same-typed
		 * arguments swapped by mistake still compile, so check positions when calling. A null
		 * String becomes a property holding null, whose getter then returns null.
		 */
		public ColumnTableGridSearchVascaTaglio(int column_idvasca, String column_codicevasca, String column_descrvasca, double column_giacenzavasca, double column_capacita, double column_qtaL, double column_qtaKg, String column_prodotto_taglio, String column_prodottodescr_taglio, String column_numprotido, String column_entecert, String column_dataido , String column_titoloalcoltot ,  String column_titoloalcoleff, String column_percigp, CodiceDescrizione column_tenorezucchero, boolean column_invio){

			this.column_idvasca = new SimpleIntegerProperty(column_idvasca);
			this.column_codicevasca = new SimpleStringProperty(column_codicevasca);
			this.column_descrvasca = new SimpleStringProperty(column_descrvasca);
			this.column_giacenzavasca = new SimpleDoubleProperty(column_giacenzavasca);
			this.column_capacita = new SimpleDoubleProperty(column_capacita);
			this.column_qtaL = new SimpleDoubleProperty(column_qtaL);
			this.column_qtaKg = new SimpleDoubleProperty(column_qtaKg);
			this.column_numprotido = new SimpleStringProperty(column_numprotido);
			this.column_entecert = new SimpleStringProperty(column_entecert);
			this.column_dataido = new SimpleStringProperty(column_dataido);
			this.column_titoloalcoltot = new SimpleStringProperty(column_titoloalcoltot);
			this.column_titoloalcoleff = new SimpleStringProperty(column_titoloalcoleff);
			this.column_percigp = new SimpleStringProperty(column_percigp);
			// Kept as the caller's object rather than wrapped, so the row and the caller share it.
			this.column_tenorezucchero = column_tenorezucchero;
			this.column_prodotto_taglio = new SimpleStringProperty(column_prodotto_taglio);
			this.column_prodottodescr_taglio = new SimpleStringProperty(column_prodottodescr_taglio);
			this.column_invio = new SimpleBooleanProperty(column_invio);

		}
		
		public String getColumn_percigp() {
			return column_percigp.get();
		}

		/**
		 * Replaces the property object instead of calling set on it. Any reference or listener
		 * taken on the earlier column_percigp property stays on that earlier object and does not
		 * see the new value. The same holds for each plain-value setter in this class.
		 */
		public void setColumn_percigp(String column_percigp) {
			this.column_percigp = new SimpleStringProperty(column_percigp);
		}

		public String getColumn_titoloalcoltot() {
			return column_titoloalcoltot.get();
		}

		public void setColumn_titoloalcoltot(String column_titoloalcoltot) {
			this.column_titoloalcoltot = new SimpleStringProperty(column_titoloalcoltot);
		}

		public String getColumn_titoloalcoleff() {
			return column_titoloalcoleff.get();
		}

		public void setColumn_titoloalcoleff(String column_titoloalcoleff) {
			this.column_titoloalcoleff = new SimpleStringProperty(column_titoloalcoleff);
		}
		
		public CodiceDescrizione getColumn_tenorezucchero() {
			return column_tenorezucchero;
		}

		public void setColumn_tenorezucchero(CodiceDescrizione column_tenorezucchero) {
			this.column_tenorezucchero = column_tenorezucchero;
		}


		public String getColumn_numprotido() {
			return column_numprotido.get();
		}

		public void setColumn_numprotido(String column_numprotido) {
			this.column_numprotido = new SimpleStringProperty(column_numprotido);
		}

		public String getColumn_entecert() {
			return column_entecert.get();
		}

		public void setColumn_entecert(String column_entecert) {
			this.column_entecert = new SimpleStringProperty(column_entecert);
		}

		public String getColumn_dataido() {
			return column_dataido.get();
		}

		public void setColumn_dataido(String column_dataido) {
			this.column_dataido = new SimpleStringProperty(column_dataido);
		}
		/**
		 * Returns the primitive boolean currently held by column_invio.
		 */
		public boolean getColumn_invio() {
			return column_invio.get();
		}

		/**
		 * The Boolean is unboxed when the new property is built, so passing null throws
		 * NullPointerException.
		 */
		public void setColumn_invio(Boolean column_invio) {
			this.column_invio = new SimpleBooleanProperty(column_invio);
		}

		public String getColumn_prodotto_taglio() {
			return column_prodotto_taglio.get();
		}

		/**
		 * Takes a property, not a String, and keeps that very object. Later changes made through
		 * it by the caller show up in this row. Passing null leaves the field null, so the next
		 * getColumn_prodotto_taglio call throws NullPointerException. The other property-taking
		 * setters below behave the same way.
		 */
		public void setColumn_prodotto_taglio(SimpleStringProperty column_prodotto_taglio) {
			this.column_prodotto_taglio = column_prodotto_taglio;
		}

		public String getColumn_prodottodescr_taglio() {
			return column_prodottodescr_taglio.get();
		}

		public void setColumn_prodottodescr_taglio(SimpleStringProperty column_prodottodescr_taglio) {
			this.column_prodottodescr_taglio = column_prodottodescr_taglio;
		}

		/**
		 * The int held by the property is autoboxed into an Integer, so the result is non-null as
		 * long as the field holds a property.
		 */
		public Integer getColumn_idvasca() {
			return column_idvasca.get();
		}

		public void setColumn_idvasca(SimpleIntegerProperty column_idvasca) {
			this.column_idvasca = column_idvasca;
		}

		public String getColumn_codicevasca() {
			return column_codicevasca.get();
		}

		public void setColumn_codicevasca(SimpleStringProperty column_codicevasca) {
			this.column_codicevasca = column_codicevasca;
		}

		public String getColumn_descrvasca() {
			return column_descrvasca.get();
		}

		public void setColumn_descrvasca(SimpleStringProperty column_descrvasca) {
			this.column_descrvasca = column_descrvasca;
		}

		/**
		 * Autoboxes the primitive double into a Double; getColumn_capacita, getColumn_qtaL and
		 * getColumn_qtaKg do the same.
		 */
		public Double getColumn_giacenzavasca() {
			return column_giacenzavasca.get();
		}

		public void setColumn_giacenzavasca(SimpleDoubleProperty column_giacenzavasca) {
			this.column_giacenzavasca = column_giacenzavasca;
		}

		public Double getColumn_capacita() {
			return column_capacita.get();
		}

		public void setColumn_capacita(SimpleDoubleProperty column_capacita) {
			this.column_capacita = column_capacita;
		}

		public Double getColumn_qtaL() {
			return column_qtaL.get();
		}

		/**
		 * Writes column_qtaL from a Double that is unboxed, so null throws NullPointerException.
		 */
		public void setColumn_qtaL(Double column_qta) {
			this.column_qtaL = new SimpleDoubleProperty(column_qta);
		}
		public Double getColumn_qtaKg() {
			return column_qtaKg.get();
		}

		/**
		 * Same pattern as setColumn_qtaL, but for column_qtaKg.
		 */
		public void setColumn_qtaKg(Double column_qta) {
			this.column_qtaKg = new SimpleDoubleProperty(column_qta);
		}

}
