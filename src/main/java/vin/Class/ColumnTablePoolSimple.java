/*
 * Holds one row of nine JavaFX properties: an int id, column_codiceVasca and column_descrVasca
 * strings, doubles for column_giacenza, column_residuo, column_capacita, column_qtaL and
 * column_qtaKg, and a boolean column_invio. Every field is public. Setters replace whole property
 * objects rather than writing into the existing ones, so a property reference taken earlier stops
 * tracking the row after a setter runs.
 */
package vin.Class;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTablePoolSimple {

        public SimpleIntegerProperty column_id;
        public SimpleStringProperty column_codiceVasca;
        public SimpleStringProperty column_descrVasca;
        public SimpleDoubleProperty column_giacenza;
        public SimpleDoubleProperty column_residuo;
        public SimpleDoubleProperty column_capacita;
        public SimpleDoubleProperty column_qtaL;
        public SimpleDoubleProperty column_qtaKg;
        public SimpleBooleanProperty column_invio;

        /**
         * column_capacita comes last in the parameter list though it is declared before
         * column_qtaL, so callers must pass arguments in this order, not field order. It is also
         * the only boxed numeric argument, and a null there throws NullPointerException on
         * unboxing.
         */
        public ColumnTablePoolSimple(int column_id, String column_codiceVasca, String column_descrVasca, double column_giacenza, double column_residuo,  double column_qtaL, double column_qtaKg, boolean column_invio, Double column_capacita) {

            this.column_id = new SimpleIntegerProperty(column_id);
            this.column_codiceVasca = new SimpleStringProperty(column_codiceVasca);
            this.column_descrVasca = new SimpleStringProperty(column_descrVasca);
            this.column_giacenza = new SimpleDoubleProperty(column_giacenza);
            this.column_residuo = new SimpleDoubleProperty(column_residuo);
            this.column_qtaL = new SimpleDoubleProperty(column_qtaL);
            this.column_qtaKg = new SimpleDoubleProperty(column_qtaKg);
            this.column_invio = new SimpleBooleanProperty(column_invio);
            this.column_capacita = new SimpleDoubleProperty(column_capacita);
        }

    /**
     * Returns a boxed Double built from the primitive value, so the result is never null.
     */
    public Double getColumn_capacita() {
        return column_capacita.get();
    }

    /**
     * Null throws NullPointerException when unboxed. Otherwise a new property replaces the old
     * one, leaving listeners on the old object unnotified.
     */
    public void setColumn_capacita(Double column_capacita) {
        this.column_capacita = new SimpleDoubleProperty(column_capacita);
    }

        /**
         * Returns a primitive boolean, whereas setColumn_invio takes a Boolean that must not be
         * null.
         */
        public boolean getColumn_invio() {
            return column_invio.get();
        }

        public void setColumn_invio(Boolean column_invio) {
            this.column_invio = new SimpleBooleanProperty(column_invio);
        }


        public int getColumn_id() {
            return column_id.get();
        }

        public void setColumn_id(int column_id) {
            this.column_id = new SimpleIntegerProperty(column_id);
        }
        public String getColumn_codiceVasca() {
            return column_codiceVasca.get();
        }

        public void setColumn_codiceVasca(String column_codiceVasca) {
            this.column_codiceVasca = new SimpleStringProperty(column_codiceVasca);
        }

        public String getColumn_descrVasca() {
            return column_descrVasca.get();
        }

        public void setColumn_descrVasca(String column_descrVasca) {
            this.column_descrVasca = new SimpleStringProperty(column_descrVasca);
        }

        public double getColumn_giacenza() {
            return column_giacenza.get();
        }

        public void setColumn_giacenza(double column_giacenza) {
            this.column_giacenza = new SimpleDoubleProperty(column_giacenza);
        }

        public double getColumn_residuo() {
            return column_residuo.get();
        }

        public void setColumn_residuo(double column_residuo) {
            this.column_residuo = new SimpleDoubleProperty(column_residuo);
        }

        public double getColumn_qtaL() {
            return column_qtaL.get();
        }
        public void setColumn_qtaL(double column_qtaL) {
            this.column_qtaL = new SimpleDoubleProperty(column_qtaL);
        }
        public double getColumn_qtaKg() {
            return column_qtaKg.get();
        }
        public void setColumn_qtaKg(double column_qtaKg) {
            this.column_qtaKg = new SimpleDoubleProperty(column_qtaKg);
        }




    }
