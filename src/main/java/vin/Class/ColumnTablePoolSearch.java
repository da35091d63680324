/*
 * Holds one row of ten values as JavaFX properties: an int id, strings for column_prodotto,
 * column_codiceVasca, column_descrVasca and column_titoloalcolpot, doubles for column_giacenza,
 * column_residuo, column_qtaL and column_qtaKg, and a boolean column_invio. The constructor takes
 * primitives for the numeric and boolean values, so only the string arguments can be null. Getters
 * read the current value, while setters install a fresh property object. A property reference
 * obtained earlier through the public fields therefore stops tracking the row after a setter call.
 */
package vin.Class;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTablePoolSearch {

        public SimpleIntegerProperty column_id;
        public SimpleStringProperty column_prodotto;
        public SimpleStringProperty column_codiceVasca;
        public SimpleStringProperty column_descrVasca;
        public SimpleDoubleProperty column_giacenza;
        public SimpleDoubleProperty column_residuo;
        public SimpleStringProperty column_titoloalcolpot;
        public SimpleDoubleProperty column_qtaL;
        public SimpleDoubleProperty column_qtaKg;
        /**
         * Unlike the other fields, column_invio is private, so outside code can reach it only
         * through getColumn_invio and setColumn_invio.
         */
        private SimpleBooleanProperty column_invio;

        public ColumnTablePoolSearch(int column_id, String column_prodotto, String column_codiceVasca, String column_descrVasca, double column_giacenza, double column_residuo, String column_titoloalcolpot, double column_qtaL, double column_qtaKg, boolean column_invio) {

            this.column_id = new SimpleIntegerProperty(column_id);

            this.column_prodotto = new SimpleStringProperty(column_prodotto);
            this.column_codiceVasca = new SimpleStringProperty(column_codiceVasca);
            this.column_descrVasca = new SimpleStringProperty(column_descrVasca);
            this.column_giacenza = new SimpleDoubleProperty(column_giacenza);
            this.column_residuo = new SimpleDoubleProperty(column_residuo);
            this.column_titoloalcolpot = new SimpleStringProperty(column_titoloalcolpot);
            this.column_qtaL = new SimpleDoubleProperty(column_qtaL);
            this.column_qtaKg = new SimpleDoubleProperty(column_qtaKg);
            this.column_invio = new SimpleBooleanProperty(column_invio);
        }



        /**
         * Boxes the primitive result, so the returned Boolean is never null.
         */
        public Boolean getColumn_invio() {
            return column_invio.get();
        }
        /**
         * The Boolean parameter is unboxed for the property constructor, so passing null throws
         * NullPointerException. A non-null value replaces the property object rather than updating
         * it.
         */
        public void setColumn_invio(Boolean column_invio) {
            this.column_invio = new SimpleBooleanProperty(column_invio);
        }



        public String getColumn_prodotto() {
            return column_prodotto.get();
        }
        public void setColumn_prodotto(String column_prodotto) {
            this.column_prodotto = new SimpleStringProperty(column_prodotto);
        }









        /**
         * column_titoloalcolpot is kept as a string, so any numeric reading or formatting of it
         * happens outside this class.
         */
        public String getColumn_titoloalcolpot() {
            return column_titoloalcolpot.get();
        }
        public void setColumn_titoloalcolpot(String column_titoloalcolpot) {
            this.column_titoloalcolpot = new SimpleStringProperty(column_titoloalcolpot);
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

        /**
         * Reads the double held by whichever column_giacenza object is current, so it reflects the
         * latest setter call even though earlier property objects were discarded.
         */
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
