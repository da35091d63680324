/*
 * Holds one table row with a product code, a product description, an integer id, a text field
 * named gginv and a double quantity, each in its own JavaFX property. The fields have package
 * access and are not final. Getters read the wrapped value, and every setter assigns a new
 * property instead of setting the current one.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * BEAN table grid colonne
 */
public class ColumnTableKgDocumenti {

    /**
     * Package-private, so only classes in vin.Class can reach the property objects; other callers
     * see just the unwrapped values.
     */
    SimpleStringProperty column_prodotto;
    SimpleStringProperty column_prodottodescr;
    SimpleIntegerProperty column_id;
    SimpleStringProperty column_gginv;
    SimpleDoubleProperty column_qta;

    public ColumnTableKgDocumenti(int column_id, String column_prodotto, String column_prodottodescr, String column_gginv, double column_qta) {
        this.column_prodotto = new SimpleStringProperty(column_prodotto);
        this.column_prodottodescr = new SimpleStringProperty(column_prodottodescr);
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_gginv = new SimpleStringProperty(column_gginv);
        this.column_qta = new SimpleDoubleProperty(column_qta);
    }

    public String getColumn_prodotto() {
        return column_prodotto.get();
    }

    /**
     * Because each setter swaps the property object, a binding made to the old property is not
     * updated.
     */
    public void setColumn_prodotto(String column_prodotto) {
        this.column_prodotto = new SimpleStringProperty(column_prodotto);
    }

    public String getColumn_prodottodescr() {
        return column_prodottodescr.get();
    }

    public void setColumn_prodottodescr(String column_prodottodescr) {
        this.column_prodottodescr = new SimpleStringProperty(column_prodottodescr);
    }

    public int getColumn_id() {
        return column_id.get();
    }

    public void setColumn_id(int column_id) {
        this.column_id = new SimpleIntegerProperty(column_id);
    }

    public String getColumn_gginv() {
        return column_gginv.get();
    }

    public void setColumn_gginv(String column_gginv) {
        this.column_gginv = new SimpleStringProperty(column_gginv);
    }

    public double getColumn_qta() {
        return column_qta.get();
    }

    public void setColumn_qta(double column_qta) {
        this.column_qta = new SimpleDoubleProperty(column_qta);
    }

}
