/*
 * Holds one table row of a cellar operation: integer id, date, operation text, wine type code,
 * double quantity and an integer progressive number, plus a checked flag. The data properties are
 * final and are read through getters that return primitives or String. The checked flag changes
 * only through its property, either directly or via setChecked.
 */
package vin.Class;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * BEAN table grid colonne
 */
public class ColumnTableOperazioniCantina {

    public final SimpleIntegerProperty column_id;
    public final SimpleStringProperty column_data;
    public final SimpleStringProperty column_operazione;
    public final SimpleStringProperty column_codicetipovino;
    public final SimpleDoubleProperty column_qta;
    public final SimpleIntegerProperty column_progressivo;

    private SimpleBooleanProperty checked;

    /**
     * Only checked has a wrapper type, and a null there throws NullPointerException when unboxed.
     * The argument order puts quantity before the wine type code, the opposite of the field order.
     */
    public ColumnTableOperazioniCantina(Boolean checked, int column_id, String column_data, String column_operazione,
            double column_qta, String column_codicetipovino, int column_progressivo) {

        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_data = new SimpleStringProperty(column_data);
        this.column_operazione = new SimpleStringProperty(column_operazione);
        this.column_codicetipovino = new SimpleStringProperty(column_codicetipovino);
        this.column_qta = new SimpleDoubleProperty(column_qta);
        this.checked = new SimpleBooleanProperty(checked);
        this.column_progressivo = new SimpleIntegerProperty(column_progressivo);
    }

    public SimpleBooleanProperty checkedProperty() {
        return checked;
    }

    public Boolean getChecked() {
        return checkedProperty().get();
    }

    /**
     * Sets the existing property, so anything bound to checkedProperty sees the change.
     */
    public void setChecked(Boolean checked) {
        checkedProperty().set(checked);
    }

    public int getColumn_id() {
        return column_id.get();
    }

    public int getColumn_progressivo() {
        return column_progressivo.get();
    }

    public String getColumn_data() {
        return column_data.get();
    }

    public String getColumn_codicetipovino() {
        return column_codicetipovino.get();
    }

    public String getColumn_operazione() {
        return column_operazione.get();
    }

    public double getColumn_qta() {
        return column_qta.get();
    }

}
