/*
 * Holds one row of a JavaFX table as observable properties: an integer id, three text fields and
 * two doubles, with getters that return each property's current value. Only the quantity can
 * change after construction. Its two setters work differently: one writes into the existing
 * property, the other puts a new property in its place.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * BEAN table grid colonne
 */
public class ColumnTableIdoneitaImb {

    public final SimpleIntegerProperty column_id;
    public final SimpleStringProperty column_entecert;
    public final SimpleStringProperty column_numprot;
    public final SimpleStringProperty column_data;
    public final SimpleDoubleProperty column_esistenza;
    public SimpleDoubleProperty column_qta;

    public ColumnTableIdoneitaImb(int column_id, String column_entecert,
            String column_numprot, String column_data, double column_esistenza, double column_qta) {

        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_entecert = new SimpleStringProperty(column_entecert);
        this.column_numprot = new SimpleStringProperty(column_numprot);
        this.column_data = new SimpleStringProperty(column_data);
        this.column_esistenza = new SimpleDoubleProperty(column_esistenza);
        this.column_qta = new SimpleDoubleProperty(column_qta);

    }

    /**
     * Updates the existing property, so anything observing column_qta sees the new value; a null
     * argument throws NullPointerException when unboxed.
     */
    public void setColumn_Qta(Double newValue) {
        column_qta.set(newValue);
    }

    public int getColumn_id() {
        return column_id.get();
    }

    public String getColumn_entecert() {
        return column_entecert.get();
    }

    public String getColumn_numprot() {
        return column_numprot.get();
    }

    public String getColumn_data() {
        return column_data.get();
    }

    public Double getColumn_esistenza() {
        return column_esistenza.get();
    }

    public Double getColumn_qta() {
        return column_qta.get();
    }

    /**
     * Replaces the property object instead of setting it, so observers of the earlier property
     * keep the old value.
     */
    public void setColumn_qta(double val) {
        column_qta = new SimpleDoubleProperty(val);
    }

}
