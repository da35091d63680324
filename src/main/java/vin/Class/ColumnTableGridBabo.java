/*
 * Holds one table row of an id and three decimal values in public final JavaFX properties, read
 * through getters that return primitives.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class ColumnTableGridBabo {

    public final SimpleIntegerProperty column_id;
    public final SimpleDoubleProperty column_babo;
    public final SimpleDoubleProperty column_grado;
    public final SimpleDoubleProperty column_massavol;

    /**
     * The Integer id and every Double argument are unboxed, so any null argument throws
     * NullPointerException; no range is checked.
     */
    public ColumnTableGridBabo(Integer column_id, Double column_babo, Double column_grado,Double column_massavol) {
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_babo = new SimpleDoubleProperty(column_babo);
        this.column_grado = new SimpleDoubleProperty(column_grado);
        this.column_massavol = new SimpleDoubleProperty(column_massavol);
    }

    public int getColumn_id() {
        return column_id.get();
    }
    public double getColumn_babo() {
        return column_babo.get();
    }
    public double getColumn_grado() {
        return column_grado.get();
    }
    public double getColumn_massavol() {
        return column_massavol.get();
    }
}
