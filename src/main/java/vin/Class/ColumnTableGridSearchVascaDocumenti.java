/*
 * Wraps one record of eleven values, an int id, seven strings and three doubles, in JavaFX
 * observable properties, each with an unwrapping getter and a setter. Every setter builds a new
 * property object and assigns it to the public field. Readers going through the getters or fields
 * see updates, but code that kept the earlier property object does not. The fields are declared in
 * one order and the constructor takes another, and each field is assigned from its own named
 * parameter. Only the constructor's parameter order matters to callers.
 */
package vin.Class;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridSearchVascaDocumenti {
    public SimpleIntegerProperty column_idvasca;
    public SimpleStringProperty column_prodottovasca;
    public SimpleStringProperty column_prodottodescrvasca;
    public SimpleStringProperty column_nprotocollovasca;
    public SimpleStringProperty column_entecertvasca;
    /**
     * column_datacertvasca is stored as a plain string; nothing here parses it or checks its
     * format.
     */
    public SimpleStringProperty column_datacertvasca;
    public SimpleStringProperty column_codicevasca;
    public SimpleDoubleProperty column_giacenzavasca;
    public SimpleDoubleProperty column_capacitavasca;
    public SimpleDoubleProperty column_qtavasca;
    /**
     * Declared last but passed fourth to the constructor, right after column_prodottodescrvasca.
     */
    public SimpleStringProperty column_gginv_vasca;

    /**
     * The arguments come in this order: id, prodotto, prodottodescr, gginv, nprotocollo, entecert,
     * datacert, codice, giacenza, capacita, qta. Positions two to eight are seven consecutive
     * strings and the last three are consecutive doubles, so a misplaced argument within either
     * run compiles silently and lands in the wrong column.
     */
    public ColumnTableGridSearchVascaDocumenti(int column_idvasca, String column_prodottovasca, String column_prodottodescrvasca,
                                               String column_gginv_vasca, String column_nprotocollovasca, String column_entecertvasca,
                                               String column_datacertvasca, String column_codicevasca, double column_giacenzavasca,
                                               double column_capacitavasca, double column_qtavasca) {
        this.column_idvasca = new SimpleIntegerProperty(column_idvasca);
        this.column_prodottovasca = new SimpleStringProperty(column_prodottovasca);
        this.column_prodottodescrvasca = new SimpleStringProperty(column_prodottodescrvasca);
        this.column_nprotocollovasca = new SimpleStringProperty(column_nprotocollovasca);
        this.column_entecertvasca = new SimpleStringProperty(column_entecertvasca);
        this.column_datacertvasca = new SimpleStringProperty(column_datacertvasca);
        this.column_codicevasca = new SimpleStringProperty(column_codicevasca);
        this.column_giacenzavasca = new SimpleDoubleProperty(column_giacenzavasca);
        this.column_capacitavasca = new SimpleDoubleProperty(column_capacitavasca);
        this.column_qtavasca = new SimpleDoubleProperty(column_qtavasca);
        // Assigned last although it is the fourth parameter. This order has no effect on the
        // result, since each field is set from its own named parameter.
        this.column_gginv_vasca = new SimpleStringProperty(column_gginv_vasca);
    }

    public int getColumn_idvasca() {
        return column_idvasca.get();
    }

    public void setColumn_idvasca(int column_idvasca) {
        this.column_idvasca = new SimpleIntegerProperty(column_idvasca);
    }

    public String getColumn_prodottovasca() {
        return column_prodottovasca.get();
    }

    public void setColumn_prodottovasca(String column_prodottovasca) {
        this.column_prodottovasca = new SimpleStringProperty(column_prodottovasca);
    }

    public String getColumn_prodottodescrvasca() {
        return column_prodottodescrvasca.get();
    }

    public void setColumn_prodottodescrvasca(String column_prodottodescrvasca) {
        this.column_prodottodescrvasca = new SimpleStringProperty(column_prodottodescrvasca);
    }

    public String getColumn_nprotocollovasca() {
        return column_nprotocollovasca.get();
    }

    public void setColumn_nprotocollovasca(String column_nprotocollovasca) {
        this.column_nprotocollovasca = new SimpleStringProperty(column_nprotocollovasca);
    }

    public String getColumn_entecertvasca() {
        return column_entecertvasca.get();
    }

    public void setColumn_entecertvasca(String column_entecertvasca) {
        this.column_entecertvasca = new SimpleStringProperty(column_entecertvasca);
    }

    public String getColumn_datacertvasca() {
        return column_datacertvasca.get();
    }

    public void setColumn_datacertvasca(String column_datacertvasca) {
        this.column_datacertvasca = new SimpleStringProperty(column_datacertvasca);
    }

    public String getColumn_codicevasca() {
        return column_codicevasca.get();
    }

    public void setColumn_codicevasca(String column_codicevasca) {
        this.column_codicevasca = new SimpleStringProperty(column_codicevasca);
    }

    public double getColumn_giacenzavasca() {
        return column_giacenzavasca.get();
    }

    public void setColumn_giacenzavasca(double column_giacenzavasca) {
        this.column_giacenzavasca = new SimpleDoubleProperty(column_giacenzavasca);
    }

    public double getColumn_capacitavasca() {
        return column_capacitavasca.get();
    }

    /**
     * The parameter is named column_capacita, without the vasca suffix, but it still sets
     * column_capacitavasca.
     */
    public void setColumn_capacitavasca(double column_capacita) {
        this.column_capacitavasca = new SimpleDoubleProperty(column_capacita);
    }

    public double getColumn_qtavasca() {
        return column_qtavasca.get();
    }

    /**
     * Here too column_qta feeds column_qtavasca, and the new property replaces the old object
     * rather than updating it.
     */
    public void setColumn_qtavasca(double column_qta) {
        this.column_qtavasca = new SimpleDoubleProperty(column_qta);
    }

    public String getColumn_gginv_vasca() {
        return column_gginv_vasca.get();
    }

    public void setColumn_gginv_vasca(String column_gginv_vasca) {
        this.column_gginv_vasca = new SimpleStringProperty(column_gginv_vasca);
    }
}
