/*
 * Wraps one record, an int id, four strings and a litre quantity as a double, in JavaFX observable
 * properties. Here the getters return the property objects themselves, and the setters store a
 * property the caller supplies. Code reading a value must therefore call get() on what it
 * receives. The same property instance can end up shared between two rows if a caller passes one
 * along.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridSearchProdottoTaglio {
    public SimpleIntegerProperty column_id;
    public SimpleStringProperty column_codice;
    public SimpleStringProperty column_descrizione;
    public SimpleStringProperty column_annata;
    public SimpleStringProperty column_certificazione;
    public SimpleDoubleProperty column_litri;

    /**
     * column_litri is a boxed Double that is unboxed for the SimpleDoubleProperty constructor, so
     * passing null throws NullPointerException.
     */
    public ColumnTableGridSearchProdottoTaglio(int column_id, String column_codice, String column_descrizione, String column_annata, String column_certificazione, Double column_litri) {
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_codice = new SimpleStringProperty(column_codice);
        this.column_descrizione = new SimpleStringProperty(column_descrizione);
        this.column_annata = new SimpleStringProperty(column_annata);
        this.column_certificazione = new SimpleStringProperty(column_certificazione);
        this.column_litri = new SimpleDoubleProperty(column_litri);
    }

    public SimpleDoubleProperty getColumn_litri() {
        return column_litri;
    }

    /**
     * Stores the given reference as is, null included, with no copy.
     */
    public void setColumn_litri(SimpleDoubleProperty column_litri) {
        this.column_litri = column_litri;
    }

    public SimpleIntegerProperty getColumn_id() {
        return column_id;
    }

    public void setColumn_id(SimpleIntegerProperty column_id) {
        this.column_id = column_id;
    }

    public SimpleStringProperty getColumn_codice() {
        return column_codice;
    }

    public void setColumn_codice(SimpleStringProperty column_codice) {
        this.column_codice = column_codice;
    }

    public SimpleStringProperty getColumn_descrizione() {
        return column_descrizione;
    }

    public void setColumn_descrizione(SimpleStringProperty column_descrizione) {
        this.column_descrizione = column_descrizione;
    }

    public SimpleStringProperty getColumn_annata() {
        return column_annata;
    }

    public void setColumn_annata(SimpleStringProperty column_annata) {
        this.column_annata = column_annata;
    }

    public SimpleStringProperty getColumn_certificazione() {
        return column_certificazione;
    }

    public void setColumn_certificazione(SimpleStringProperty column_certificazione) {
        this.column_certificazione = column_certificazione;
    }
}
