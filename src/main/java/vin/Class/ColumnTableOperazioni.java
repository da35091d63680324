/*
 * Holds one table row of an operation: integer id, date, additions, operation text, double
 * quantity and product, plus a checked flag for selection. The data properties are public and
 * final and are read through value getters. The checked flag is private; it is exposed both as its
 * property, for binding, and through Boolean get and set methods that go through that property.
 */
package vin.Class;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * BEAN table grid colonne
 */
public class ColumnTableOperazioni {

    public final SimpleIntegerProperty column_id;
    public final SimpleStringProperty column_data;
    public final SimpleStringProperty column_aggiunte;
    public final SimpleStringProperty column_operazione;
    public final SimpleDoubleProperty column_qta;
    public final SimpleStringProperty column_prodotto;

    private SimpleBooleanProperty checked;

    /**
     * Wrapper-typed arguments are unboxed into the properties, so a null checked, column_id or
     * column_qta throws NullPointerException.
     */
    public ColumnTableOperazioni(Boolean checked, Integer column_id, String column_data, String column_aggiunte,
            String column_operazione, Double column_qta, String column_prodotto) {

        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_data = new SimpleStringProperty(column_data);
        this.column_aggiunte = new SimpleStringProperty(column_aggiunte);
        this.column_operazione = new SimpleStringProperty(column_operazione);
        this.column_qta = new SimpleDoubleProperty(column_qta);
        this.column_prodotto = new SimpleStringProperty(column_prodotto);
        this.checked = new SimpleBooleanProperty(checked);
    }

    public SimpleBooleanProperty checkedProperty() {
        return checked;
    }

    /**
     * getChecked and setChecked go through checkedProperty, so a set is seen by anything bound to
     * that property; a null argument to setChecked throws on unboxing.
     */
    public Boolean getChecked() {
        return checkedProperty().get();
    }

    public void setChecked(Boolean checked) {
        checkedProperty().set(checked);
    }

    public Integer getColumn_id() {
        return column_id.get();
    }

    public String getColumn_data() {
        return column_data.get();
    }

    public String getColumn_aggiunte() {
        return column_aggiunte.get();
    }

    public String getColumn_operazione() {
        return column_operazione.get();
    }

    public Double getColumn_qta() {
        return column_qta.get();
    }

    public String getColumn_prodotto() {
        return column_prodotto.get();
    }

}
