/*
 * Holds one row made of a capacity, a series label and three integer counts as JavaFX properties.
 * Getters box the stored primitives into Integer or Double, and setters replace whole property
 * objects.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableFascetteGiacenza {

    SimpleDoubleProperty column_capacita;
    SimpleStringProperty column_serie;
    SimpleIntegerProperty column_da;
    SimpleIntegerProperty column_a;
    SimpleIntegerProperty column_totale;

    /**
     * Every wrapper argument is unboxed, so passing null for capacita, da, a or totale throws
     * NullPointerException; only a null serie is accepted and stored.
     */
    public ColumnTableFascetteGiacenza(Double column_capacita, String column_serie, Integer column_da, Integer column_a, Integer column_totale) {
        this.column_serie = new SimpleStringProperty(column_serie);
        this.column_da = new SimpleIntegerProperty(column_da);
        this.column_a = new SimpleIntegerProperty(column_a);
        // Totale is stored exactly as passed and is not computed from da and a. Nothing here keeps
        // it in step when the range changes.
        this.column_totale = new SimpleIntegerProperty(column_totale);
        this.column_capacita = new SimpleDoubleProperty(column_capacita);
    }

    public String getColumn_serie() {
        return column_serie.get();
    }

    public void setColumn_serie(String column_serie) {
        this.column_serie = new SimpleStringProperty(column_serie);
    }

    public Integer getColumn_da() {
        return column_da.get();
    }

    public void setColumn_da(Integer column_da) {
        this.column_da = new SimpleIntegerProperty(column_da);
    }

    public Integer getColumn_a() {
        return column_a.get();
    }

    public void setColumn_a(Integer column_a) {
        this.column_a = new SimpleIntegerProperty(column_a);
    }

    public Double getColumn_capacita() {
        return column_capacita.get();
    }

    public void setColumn_capacita(Double column_capacita) {
        this.column_capacita = new SimpleDoubleProperty(column_capacita);
    }

    public Integer getColumn_totale() {
        return column_totale.get();
    }

    public void setColumn_totale(Integer column_totale) {
        this.column_totale = new SimpleIntegerProperty(column_totale);
    }
}
