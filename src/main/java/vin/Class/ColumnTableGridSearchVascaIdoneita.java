/*
 * Wraps one record, an int id, two strings and three doubles, in JavaFX observable properties,
 * with unwrapping getters for all six. Only column_qta can be changed through a method; the rest
 * keep their constructor values unless a caller writes to the public fields.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridSearchVascaIdoneita {
    public SimpleIntegerProperty column_idvasca;
    public SimpleStringProperty column_codicevasca;
    public SimpleStringProperty column_descrvasca;
    public SimpleDoubleProperty column_giacenzavasca;
    public SimpleDoubleProperty column_capacita;
    public SimpleDoubleProperty column_qta;

    public ColumnTableGridSearchVascaIdoneita(int column_idvasca, String column_codicevasca, String column_descrvasca,
                                              double column_giacenzavasca, double column_capacita, double column_qta) {
        this.column_idvasca = new SimpleIntegerProperty(column_idvasca);
        this.column_codicevasca = new SimpleStringProperty(column_codicevasca);
        this.column_descrvasca = new SimpleStringProperty(column_descrvasca);
        this.column_giacenzavasca = new SimpleDoubleProperty(column_giacenzavasca);
        this.column_capacita = new SimpleDoubleProperty(column_capacita);
        this.column_qta = new SimpleDoubleProperty(column_qta);
    }

    public int getColumn_idvasca() {
        return column_idvasca.get();
    }

    public String getColumn_codicevasca() {
        return column_codicevasca.get();
    }

    public String getColumn_descrvasca() {
        return column_descrvasca.get();
    }

    public double getColumn_giacenzavasca() {
        return column_giacenzavasca.get();
    }

    public double getColumn_qta() {
        return column_qta.get();
    }

    public double getColumn_capacita() {
        return column_capacita.get();
    }

    /**
     * Writes through setValue into the existing column_qta property, so anything observing or
     * bound to it sees the new value. The boxed Double argument is passed to setValue unchanged.
     */
    public void setColumn_qta(Double value) {
        column_qta.setValue(value);
    }

}
