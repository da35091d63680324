/*
 * Holds one table row with a selectable flag plus an id, two strings and two decimals. The checked
 * flag is handed out as its property and changed in place, so a check-box cell bound to it and
 * code reading getChecked see the same value.
 */
package vin.Class;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridSearchCarichi {

    public  final SimpleIntegerProperty  column_id;
    public   final SimpleStringProperty column_codoperazione;
    public   final SimpleStringProperty column_dataoper;
    public   final SimpleDoubleProperty column_qta;
    public   final SimpleDoubleProperty column_massa;
    public final SimpleBooleanProperty checked;


    //costruttore
    public ColumnTableGridSearchCarichi(Boolean checked,int column_id,String column_codoperazione, String column_dataoper,double column_qta,double column_massa) {
        // The checked argument comes first but its property is built last. A null checked throws
        // NullPointerException on unboxing; the numeric arguments are primitives and cannot be
        // null.
        this.column_id = new SimpleIntegerProperty (column_id);
        this.column_codoperazione = new SimpleStringProperty(column_codoperazione);
        this.column_dataoper = new SimpleStringProperty(column_dataoper);
        this.column_qta = new SimpleDoubleProperty(column_qta);
        this.column_massa = new SimpleDoubleProperty(column_massa);
        this.checked = new SimpleBooleanProperty(checked);
    }

    //metodi per la checkbox
    public SimpleBooleanProperty checkedProperty() {
        return checked;
    }

    //metodi per le property
    public void setChecked(Boolean checked) {
        // Sets the value on the existing property, so its listeners are notified; a null argument
        // throws NullPointerException when unboxed.
        checkedProperty().set(checked);
    }
    public boolean getChecked() {
        return checked.get();
    }

    public int getColumn_id() {
        return column_id.get();
    }
    public String getColumn_codoperazione() {
        return column_codoperazione.get();
    }
    public String getColumn_dataoper() {
        return column_dataoper.get();
    }
    public double getColumn_qta() {
        return column_qta.get();
    }
    public double getColumn_massa() {
        return column_massa.get();
    }

}
