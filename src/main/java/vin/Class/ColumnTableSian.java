/*
 * Holds one record as thirty values, twenty-eight strings and two doubles, each wrapped in its own
 * JavaFX Simple*Property. Every field is public, so callers may read or replace a property
 * directly as well as through the getter/setter pairs. Each setter builds a new property object
 * rather than setting the current one, so a listener or binding on the earlier instance is not
 * told of the change. The constructor fills every field, so no getter meets a null property on a
 * freshly built record.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableSian {

	/**
	 * Public, like every field here, so code outside the class can swap the property object
	 * itself; a getter then reads whichever instance is current.
	 */
	public SimpleStringProperty column_codsian;
	public SimpleStringProperty column_codwbs;
	public SimpleStringProperty column_codcategoria;
	public SimpleStringProperty column_codstatofisico;
	public SimpleStringProperty column_codattocert;
	public SimpleStringProperty column_annata;
	public SimpleStringProperty column_percannata;
	public SimpleStringProperty column_codbiologico;
	public SimpleStringProperty column_codclassificazione;
	public SimpleStringProperty column_codcolore;
	public SimpleStringProperty column_coddopigp;
	public SimpleStringProperty column_codebacchus;
	public SimpleStringProperty column_codpartita;
	public SimpleStringProperty column_codsottozona;
	public SimpleStringProperty column_codvigna;
	public SimpleStringProperty column_codzonaviticola;
	public SimpleStringProperty column_codnumcertdop;
	public SimpleStringProperty column_coddatacertdop;
	public SimpleStringProperty column_codmassavolumica;
	public SimpleStringProperty column_codmenzioni;
	public SimpleStringProperty column_codorigineuve;
	public SimpleStringProperty column_codpaesiprovenienza;
	public SimpleStringProperty column_codpraticheenologiche;
	public SimpleStringProperty column_codprovenienza;
	public SimpleStringProperty column_codvarieta;
	public SimpleStringProperty column_codpercvarieta;
	public SimpleStringProperty column_esactly;
	/**
	 * The two quantity fields are SimpleDoubleProperty, whose primitive value cannot be null, so
	 * each record always reports a number for both.
	 */
	public SimpleDoubleProperty column_giacenzaSian;
	public SimpleDoubleProperty column_giacenzaWBS;
	/**
	 * The field is named column_differenze, while the constructor and setter parameters are named
	 * column_differenza; both refer to this field.
	 */
	public SimpleStringProperty column_differenze;

	/**
	 * Arguments follow the field declaration order. Most are Strings, so swapping two neighbouring
	 * arguments still compiles and puts values in the wrong fields. String arguments may be null
	 * and are stored as such; the two Double arguments are unboxed, so a null for either throws
	 * NullPointerException.
	 */
	public ColumnTableSian(String column_codsian, String column_codwbs, String column_codcategoria,
			String column_codstatofisico, String column_codattocert, String column_annata,
			String column_percannata, String column_codbiologico, String column_codclassificazione,
			String column_codcolore, String column_coddopigp, String column_codebacchus, String column_codpartita,
			String column_codsottozona, String column_codvigna, String column_codzonaviticola,
			String column_codnumcertdop, String column_coddatacertdop, String column_codmassavolumica,
			String column_codmenzioni, String column_codorigineuve, String column_codpaesiprovenienza,
			String column_codpraticheenologiche, String column_codprovenienza, String column_codvarieta,
			String column_codpercvarieta, String column_esactly, Double column_giacenzaSian, Double column_giacenzaWBS, String column_differenza) {

		this.column_codsian = new SimpleStringProperty(column_codsian);
		this.column_codwbs = new SimpleStringProperty(column_codwbs);
		this.column_codcategoria = new SimpleStringProperty(column_codcategoria);
		this.column_codstatofisico = new SimpleStringProperty(column_codstatofisico);
		this.column_codattocert = new SimpleStringProperty(column_codattocert);
		// The assignment order here does not follow the argument list, but each field takes the
		// argument of the matching name, so reordering these lines changes nothing.
		this.column_esactly = new SimpleStringProperty(column_esactly);
		this.column_annata = new SimpleStringProperty(column_annata);
		this.column_percannata = new SimpleStringProperty(column_percannata);
		this.column_codbiologico = new SimpleStringProperty(column_codbiologico);
		this.column_codclassificazione = new SimpleStringProperty(column_codclassificazione);
		this.column_codcolore = new SimpleStringProperty(column_codcolore);
		this.column_coddopigp = new SimpleStringProperty(column_coddopigp);
		this.column_codebacchus = new SimpleStringProperty(column_codebacchus);
		this.column_codpartita = new SimpleStringProperty(column_codpartita);
		this.column_codsottozona = new SimpleStringProperty(column_codsottozona);
		this.column_codvigna = new SimpleStringProperty(column_codvigna);
		this.column_codzonaviticola = new SimpleStringProperty(column_codzonaviticola);
		this.column_codnumcertdop = new SimpleStringProperty(column_codnumcertdop);
		this.column_coddatacertdop = new SimpleStringProperty(column_coddatacertdop);
		this.column_codmassavolumica = new SimpleStringProperty(column_codmassavolumica);
		this.column_codmenzioni = new SimpleStringProperty(column_codmenzioni);
		this.column_codorigineuve = new SimpleStringProperty(column_codorigineuve);
		this.column_codpaesiprovenienza = new SimpleStringProperty(column_codpaesiprovenienza);
		this.column_codpraticheenologiche = new SimpleStringProperty(column_codpraticheenologiche);
		this.column_codprovenienza = new SimpleStringProperty(column_codprovenienza);
		this.column_codvarieta = new SimpleStringProperty(column_codvarieta);
		this.column_differenze = new SimpleStringProperty(column_differenza);
		this.column_codpercvarieta = new SimpleStringProperty(column_codpercvarieta);
		// Unboxing happens on these two lines: a null Double fails here, after all the string
		// fields have been set but before the object is returned.
		this.column_giacenzaSian = new SimpleDoubleProperty(column_giacenzaSian);
		this.column_giacenzaWBS = new SimpleDoubleProperty(column_giacenzaWBS);
	}

	/**
	 * Returns whatever String the current property holds, null included, since
	 * SimpleStringProperty accepts null.
	 */
	public String getColumn_differenze() {
		return column_differenze.get();
	}

	/**
	 * Replaces the property object instead of calling set, so code holding the old
	 * column_differenze property (possible, since the field is public) keeps the previous text.
	 */
	public void setColumn_differenze( String column_differenza) {
		this.column_differenze = new SimpleStringProperty(column_differenza);
	}
	
	/**
	 * Boxes the stored primitive double, so the result is never null.
	 */
	public Double getColumn_giacenzaSian() {
		return column_giacenzaSian.get();
	}

	/**
	 * A null argument throws NullPointerException when it is unboxed for the new
	 * SimpleDoubleProperty; this setter and setColumn_giacenzaWBS share the parameter name
	 * column_giacenza.
	 */
	public void setColumn_giacenzaSian( Double column_giacenza) {
		this.column_giacenzaSian = new SimpleDoubleProperty(column_giacenza);
	}

	public Double getColumn_giacenzaWBS() {
		return column_giacenzaWBS.get();
	}

	/**
	 * Same replacement pattern as setColumn_giacenzaSian; the two quantities are independent, and
	 * changing either one leaves column_differenze as it was.
	 */
	public void setColumn_giacenzaWBS( Double column_giacenza) {
		this.column_giacenzaWBS = new SimpleDoubleProperty(column_giacenza);
	}

	/**
	 * Reads the current column_codsian property; because the field is public, the same value can
	 * also be reached as column_codsian.get().
	 */
	public String getColumn_codsian() {
		return column_codsian.get();
	}

	/**
	 * Like every setter below, it replaces the whole property; a null String is accepted and
	 * stored.
	 */
	public void setColumn_codsian(String column_codsian) {
		this.column_codsian = new SimpleStringProperty(column_codsian);
	}

	public String getColumn_codwbs() {
		return column_codwbs.get();
	}

	public void setColumn_codwbs(String column_codwbs) {
		this.column_codwbs = new SimpleStringProperty(column_codwbs);
	}

	/**
	 * Each getter reads the property currently in its field, so after a setter call it returns the
	 * new value.
	 */
	public String getColumn_codcategoria() {
		return column_codcategoria.get();
	}

	public void setColumn_codcategoria(String column_codcategoria) {
		this.column_codcategoria = new SimpleStringProperty(column_codcategoria);
	}

	public String getColumn_codstatofisico() {
		return column_codstatofisico.get();
	}

	public void setColumn_codstatofisico(String column_codstatofisico) {
		this.column_codstatofisico = new SimpleStringProperty(column_codstatofisico);
	}

	public String getColumn_codattocert() {
		return column_codattocert.get();
	}

	public void setColumn_codattocert(String column_codattocert) {
		this.column_codattocert = new SimpleStringProperty(column_codattocert);
	}

	/**
	 * column_annata and column_percannata are separate strings, and nothing in this class checks
	 * or parses either of them.
	 */
	public String getColumn_annata() {
		return column_annata.get();
	}

	public void setColumn_annata(String column_annata) {
		this.column_annata = new SimpleStringProperty(column_annata);
	}

	public String getColumn_percannata() {
		return column_percannata.get();
	}

	public void setColumn_percannata(String column_percannata) {
		this.column_percannata = new SimpleStringProperty(column_percannata);
	}

	public String getColumn_codbiologico() {
		return column_codbiologico.get();
	}

	public void setColumn_codbiologico(String column_codbiologico) {
		this.column_codbiologico = new SimpleStringProperty(column_codbiologico);
	}

	public String getColumn_codclassificazione() {
		return column_codclassificazione.get();
	}

	public void setColumn_codclassificazione(String column_codclassificazione) {
		this.column_codclassificazione = new SimpleStringProperty(column_codclassificazione);
	}

	public String getColumn_codcolore() {
		return column_codcolore.get();
	}

	public void setColumn_codcolore(String column_codcolore) {
		this.column_codcolore = new SimpleStringProperty(column_codcolore);
	}

	public String getColumn_coddopigp() {
		return column_coddopigp.get();
	}

	/**
	 * Stored as given, like the other codes, with no check against any list of allowed values.
	 */
	public void setColumn_coddopigp(String column_coddopigp) {
		this.column_coddopigp = new SimpleStringProperty(column_coddopigp);
	}

	public String getColumn_codebacchus() {
		return column_codebacchus.get();
	}

	public void setColumn_codebacchus(String column_codebacchus) {
		this.column_codebacchus = new SimpleStringProperty(column_codebacchus);
	}

	public String getColumn_codpartita() {
		return column_codpartita.get();
	}

	public void setColumn_codpartita(String column_codpartita) {
		this.column_codpartita = new SimpleStringProperty(column_codpartita);
	}

	public String getColumn_codsottozona() {
		return column_codsottozona.get();
	}

	public void setColumn_codsottozona(String column_codsottozona) {
		this.column_codsottozona = new SimpleStringProperty(column_codsottozona);
	}

	public String getColumn_codvigna() {
		return column_codvigna.get();
	}

	public void setColumn_codvigna(String column_codvigna) {
		this.column_codvigna = new SimpleStringProperty(column_codvigna);
	}

	public String getColumn_codzonaviticola() {
		return column_codzonaviticola.get();
	}

	public void setColumn_codzonaviticola(String column_codzonaviticola) {
		this.column_codzonaviticola = new SimpleStringProperty(column_codzonaviticola);
	}

	public String getColumn_codnumcertdop() {
		return column_codnumcertdop.get();
	}

	public void setColumn_codnumcertdop(String column_codnumcertdop) {
		this.column_codnumcertdop = new SimpleStringProperty(column_codnumcertdop);
	}

	/**
	 * Held as a plain String; the class does no parsing or format check on it, as with every value
	 * here.
	 */
	public String getColumn_coddatacertdop() {
		return column_coddatacertdop.get();
	}

	public void setColumn_coddatacertdop(String column_coddatacertdop) {
		this.column_coddatacertdop = new SimpleStringProperty(column_coddatacertdop);
	}

	/**
	 * Kept as a String; only the two giacenza fields are typed as doubles.
	 */
	public String getColumn_codmassavolumica() {
		return column_codmassavolumica.get();
	}

	public void setColumn_codmassavolumica(String column_codmassavolumica) {
		this.column_codmassavolumica = new SimpleStringProperty(column_codmassavolumica);
	}

	public String getColumn_codmenzioni() {
		return column_codmenzioni.get();
	}

	public void setColumn_codmenzioni(String column_codmenzioni) {
		this.column_codmenzioni = new SimpleStringProperty(column_codmenzioni);
	}

	public String getColumn_codorigineuve() {
		return column_codorigineuve.get();
	}

	public void setColumn_codorigineuve(String column_codorigineuve) {
		this.column_codorigineuve = new SimpleStringProperty(column_codorigineuve);
	}

	public String getColumn_codpaesiprovenienza() {
		return column_codpaesiprovenienza.get();
	}

	public void setColumn_codpaesiprovenienza(String column_codpaesiprovenienza) {
		this.column_codpaesiprovenienza = new SimpleStringProperty(column_codpaesiprovenienza);
	}

	public String getColumn_codpraticheenologiche() {
		return column_codpraticheenologiche.get();
	}

	public void setColumn_codpraticheenologiche(String column_codpraticheenologiche) {
		this.column_codpraticheenologiche = new SimpleStringProperty(column_codpraticheenologiche);
	}

	public String getColumn_codprovenienza() {
		return column_codprovenienza.get();
	}

	public void setColumn_codprovenienza(String column_codprovenienza) {
		this.column_codprovenienza = new SimpleStringProperty(column_codprovenienza);
	}

	public String getColumn_codvarieta() {
		return column_codvarieta.get();
	}

	public void setColumn_codvarieta(String column_codvarieta) {
		this.column_codvarieta = new SimpleStringProperty(column_codvarieta);
	}

	/**
	 * column_codpercvarieta is independent of column_codvarieta; updating one leaves the other
	 * unchanged.
	 */
	public String getColumn_codpercvarieta() {
		return column_codpercvarieta.get();
	}

	public void setColumn_codpercvarieta(String column_codpercvarieta) {
		this.column_codpercvarieta = new SimpleStringProperty(column_codpercvarieta);
	}

	/**
	 * The getter and setter keep the field's spelling, column_esactly.
	 */
	public String getColumn_esactly() {
		return column_esactly.get();
	}

	/**
	 * Like the rest, this setter swaps the property object, so read the value again through the
	 * getter or the public field after calling it rather than keeping an earlier property
	 * reference.
	 */
	public void setColumn_esactly(String column_esactly) {
		this.column_esactly = new SimpleStringProperty(column_esactly);
	}

}
