/*
 * Wraps one record, an int id, two strings and three doubles, in JavaFX observable properties and
 * exposes the property objects themselves. Getters return them, and setters store whichever
 * property the caller supplies. Reading a number therefore needs get() on the returned object. A
 * value can be changed by calling set on that object, which keeps existing listeners, or by
 * swapping in a new property through a setter, which leaves earlier listeners on the old one.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridSearchVascaPro {
    public SimpleIntegerProperty column_idvasca;
    public SimpleStringProperty column_codicevasca;
    public SimpleStringProperty column_descrvasca;
    public SimpleDoubleProperty column_giacenzavasca;
    public SimpleDoubleProperty column_capacita;
    public SimpleDoubleProperty column_qta;

    /**
     * Takes the same six arguments in the same order as the other vasca row classes, and wraps
     * each primitive in a new property.
     */
    public ColumnTableGridSearchVascaPro(int column_idvasca, String column_codicevasca, String column_descrvasca,
                                         double column_giacenzavasca, double column_capacita, double column_qta) {
        this.column_idvasca = new SimpleIntegerProperty(column_idvasca);
        this.column_codicevasca = new SimpleStringProperty(column_codicevasca);
        this.column_descrvasca = new SimpleStringProperty(column_descrvasca);
        this.column_giacenzavasca = new SimpleDoubleProperty(column_giacenzavasca);
        this.column_capacita = new SimpleDoubleProperty(column_capacita);
        this.column_qta = new SimpleDoubleProperty(column_qta);
    }

    public SimpleIntegerProperty getColumn_idvasca() {
        return column_idvasca;
    }

    public void setColumn_idvasca(SimpleIntegerProperty column_idvasca) {
        this.column_idvasca = column_idvasca;
    }

    public SimpleStringProperty getColumn_codicevasca() {
        return column_codicevasca;
    }

    public void setColumn_codicevasca(SimpleStringProperty column_codicevasca) {
        this.column_codicevasca = column_codicevasca;
    }

    public SimpleStringProperty getColumn_descrvasca() {
        return column_descrvasca;
    }

    public void setColumn_descrvasca(SimpleStringProperty column_descrvasca) {
        this.column_descrvasca = column_descrvasca;
    }

    public SimpleDoubleProperty getColumn_giacenzavasca() {
        return column_giacenzavasca;
    }

    public void setColumn_giacenzavasca(SimpleDoubleProperty column_giacenzavasca) {
        this.column_giacenzavasca = column_giacenzavasca;
    }

    public SimpleDoubleProperty getColumn_capacita() {
        return column_capacita;
    }

    public void setColumn_capacita(SimpleDoubleProperty column_capacita) {
        this.column_capacita = column_capacita;
    }

    public SimpleDoubleProperty getColumn_qta() {
        return column_qta;
    }

    /**
     * No copy is made, so after this call the row and the caller share one property object, and a
     * set on either side changes both.
     */
    public void setColumn_qta(SimpleDoubleProperty column_qta) {
        this.column_qta = column_qta;
    }
}
