/*
 * Holds an integer id, six text values and a quantity, each in a public JavaFX property. The
 * constructor fills every field from its arguments; getters unwrap the current property and
 * setters replace it with a new object. Fields are declared in between the accessors, but all are
 * assigned in the constructor, so none starts out null.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableAzzeramentoVasi {

    public SimpleIntegerProperty column_id;

    /**
     * column_qta is a boxed Double unboxed into SimpleDoubleProperty, so passing null throws
     * NullPointerException and no object is created; the six String arguments may be null.
     */
    public ColumnTableAzzeramentoVasi(int column_id, String column_codicevaso, String column_descrizione, String column_prodotto, String column_numprot, String column_dataido, String column_entecert,Double column_qta) {
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_codicevaso = new SimpleStringProperty(column_codicevaso);
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
        this.column_prodotto =new  SimpleStringProperty(column_prodotto);
        this.column_numprot =new  SimpleStringProperty(column_numprot);
        this.column_dataido =new  SimpleStringProperty(column_dataido);
        this.column_entecert =new SimpleStringProperty(column_entecert);
        this.column_qta = new SimpleDoubleProperty(column_qta);
    }

    public SimpleStringProperty column_numprot;

    public String getColumn_numprot() {
        return column_numprot.get();
    }

    /**
     * Replaces rather than updates the property; observers of the former public column_numprot
     * object do not see the change.
     */
    public void setColumn_numprot(String column_numprot) {
        this.column_numprot = new SimpleStringProperty(column_numprot);
    }

    public String getColumn_dataido() {
        return column_dataido.get();
    }

    public void setColumn_dataido(String column_dataido) {
        this.column_dataido = new SimpleStringProperty(column_dataido);
    }

    public String getColumn_entecert() {
        return column_entecert.get();
    }

    public void setColumn_entecert(String column_entecert) {
        this.column_entecert = new SimpleStringProperty(column_entecert);
    }

    public SimpleStringProperty column_dataido;
    public SimpleStringProperty column_entecert;

    public int getColumn_id() {
        return column_id.get();
    }

    public void setColumn_id(int column_id) {
        this.column_id = new SimpleIntegerProperty(column_id);
    }

    public String getColumn_codicevaso() {
        return column_codicevaso.get();
    }

    public void setColumn_codicevaso(String column_codicevaso) {
        this.column_codicevaso = new SimpleStringProperty(column_codicevaso);
    }

    public SimpleStringProperty column_codicevaso;

    public String getColumn_descrizione() {
        return column_descrizione.get();
    }

    public void setColumn_descrizione(String column_descrizione) {
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
    }

    public SimpleStringProperty column_descrizione;

    public String getColumn_prodotto() {
        return column_prodotto.get();
    }

    public void setColumn_prodotto(String column_prodotto) {
        this.column_prodotto = new SimpleStringProperty(column_prodotto);
    }

    public SimpleStringProperty column_prodotto;

    /**
     * Returns the property's double autoboxed, so the result is never null.
     */
    public Double getColumn_qta() {
        return column_qta.get();
    }

    /**
     * setColumn_qta(null) throws NullPointerException while unboxing, leaving the previous
     * property in place.
     */
    public void setColumn_qta(Double column_qta) {
        this.column_qta = new SimpleDoubleProperty(column_qta);
    }

    public SimpleDoubleProperty column_qta;

}
