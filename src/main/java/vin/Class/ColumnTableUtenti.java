/*
 * Row model for the users table. Each column's value lives in a JavaFX property, and every getter
 * and setter reads or writes that same property object, so anything observing a property sees
 * edits made through the setters.
 */
package vin.Class;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * One row of the users table (gen_utenti): id, user name, password and administrator flag.
 */
public class ColumnTableUtenti {

	/**
	 * These fields are public and never reassigned by this class, so callers may bind to the
	 * property objects directly.
	 */
	public SimpleIntegerProperty column_id;
	public SimpleStringProperty column_utente;
	public SimpleStringProperty column_password;
	public SimpleBooleanProperty column_admin;

	public ColumnTableUtenti(int column_id, String column_utente, String column_password, boolean column_admin) {
		this.column_id = new SimpleIntegerProperty(column_id);
		this.column_utente = new SimpleStringProperty(column_utente);
		this.column_password = new SimpleStringProperty(column_password);
		this.column_admin = new SimpleBooleanProperty(column_admin);
	}

	public int getColumn_id() {
		return column_id.get();
	}

	/**
	 * The setters take boxed values, here and in setColumn_admin, so passing null throws
	 * NullPointerException when the value is unboxed for set.
	 */
	public void setColumn_id(Integer column_id) {
		this.column_id.set(column_id);
	}

	public String getColumn_utente() {
		return column_utente.get();
	}

	public void setColumn_utente(String column_utente) {
		this.column_utente.set(column_utente);
	}

	public String getColumn_password() {
		return column_password.get();
	}

	public void setColumn_password(String column_password) {
		this.column_password.set(column_password);
	}

	public boolean getColumn_admin() {
		return column_admin.get();
	}

	public void setColumn_admin(Boolean column_admin) {
		this.column_admin.set(column_admin);
	}
}
