/*
 * Holds one record made of a boolean flag and eight other values, each wrapped in its own JavaFX
 * Simple*Property. The flag is the only value exposed as a live property, through checkedProperty,
 * and getChecked and setChecked both go through that same object. Of the value setters, only
 * setColumn_qta updates the existing property; the others replace it.
 */
package vin.Class;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableSearchVascheGiacenza {

	SimpleStringProperty column_cod_prod_mx;
	SimpleStringProperty column_codice_vaso;
	SimpleStringProperty column_descr_vaso;
	SimpleDoubleProperty column_capacita;
	SimpleDoubleProperty column_residuo;
	SimpleDoubleProperty column_esi;
	SimpleDoubleProperty column_qta;
	SimpleBooleanProperty column_checked;
	SimpleIntegerProperty column_id;

	/**
	 * Arguments run in a different order from the fields: the flag comes first, the numeric id
	 * third and column_capacita last. The Boolean argument and the four Double arguments are
	 * unboxed, so a null in any of them throws NullPointerException.
	 */
	public ColumnTableSearchVascheGiacenza(Boolean column_checked, String column_cod_prod_mx, int column_id,
			String column_codice_vaso, String column_descr_vaso, Double column_residuo, Double column_esi,
			Double column_qta, Double column_capacita) {

		this.column_cod_prod_mx = new SimpleStringProperty(column_cod_prod_mx);
		this.column_id = new SimpleIntegerProperty(column_id);
		this.column_codice_vaso = new SimpleStringProperty(column_codice_vaso);
		this.column_descr_vaso = new SimpleStringProperty(column_descr_vaso);
		this.column_capacita = new SimpleDoubleProperty(column_capacita);
		this.column_residuo = new SimpleDoubleProperty(column_residuo);
		this.column_esi = new SimpleDoubleProperty(column_esi);
		this.column_qta = new SimpleDoubleProperty(column_qta);
		this.column_checked = new SimpleBooleanProperty(column_checked);

	}

	/**
	 * Swaps in a new property object, so anything listening on the earlier instance is not told of
	 * the change; every other value setter except setColumn_qta works the same way.
	 */
	public void setColumn_cod_prod_mx(String column_cod_prod_mx) {
		this.column_cod_prod_mx = new SimpleStringProperty(column_cod_prod_mx);
	}

	public void setColumn_codice_vaso(String column_codice_vaso) {
		this.column_codice_vaso = new SimpleStringProperty(column_codice_vaso);
	}

	public void setColumn_descr_vaso(String column_descr_vaso) {
		this.column_descr_vaso = new SimpleStringProperty(column_descr_vaso);
	}

	public void setColumn_capacita(Double column_capacita) {
		this.column_capacita = new SimpleDoubleProperty(column_capacita);
	}

	public void setColumn_residuo(Double column_residuo) {
		this.column_residuo = new SimpleDoubleProperty(column_residuo);
	}

	public void setColumn_esi(Double column_esi) {
		this.column_esi = new SimpleDoubleProperty(column_esi);
	}

	/**
	 * Sets the value on the existing property, so listeners and bindings on it see the new
	 * quantity; a null argument throws NullPointerException on unboxing.
	 */
	public void setColumn_qta(Double column_qta) {
		this.column_qta.set(column_qta);
	}

	public SimpleBooleanProperty checkedProperty() {
		return column_checked;
	}

	public Boolean getChecked() {
		return checkedProperty().get();
	}

	public void setChecked(Boolean check) {
		checkedProperty().set(check);
	}

	public String getColumn_cod_prod_mx() {
		return column_cod_prod_mx.get();
	}

	public int getColumn_id() {
		return column_id.get();
	}

	public String getColumn_codice_vaso() {
		return column_codice_vaso.get();
	}

	public String getColumn_descr_vaso() {
		return column_descr_vaso.get();
	}

	public Double getColumn_capacita() {
		return column_capacita.get();
	}

	public Double getColumn_residuo() {
		return column_residuo.get();
	}

	public Double getColumn_esi() {
		return column_esi.get();
	}

	public Double getColumn_qta() {
		return column_qta.get();
	}

}
