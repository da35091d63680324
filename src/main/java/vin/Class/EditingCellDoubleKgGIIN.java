/*
 * After the parent's conversion, check and commit, this cell sums the kg and litre columns again
 * over every tank row and writes both totals into the screen's fields.
 */
package vin.Class;

import vin.controller.FXMLDocumentController;
import vin.controller.TabGIINController;

/**
 * Kg or litre quantity of a tank in the opening-stock screen: converted with the density of the
 * screen's product and checked against the tank's free room like any load, then the screen's
 * total kilograms and litres are summed again over all tanks.
 */
public class EditingCellDoubleKgGIIN extends EditingCellDoublePoolSimple {

    private final TabGIINController controller;

    public EditingCellDoubleKgGIIN(TabGIINController controller) {
        super(controller.editText_tipovino_giacenza1, true);
        this.controller = controller;
    }

    @Override
    protected void conferma(Double valore) {
        // The sums run even when the parent refused the value, so the totals always match what the
        // rows currently hold.
        super.conferma(valore);
        double kg = 0.0;
        double litri = 0.0;
        for (ColumnTablePoolSimple riga : getTableView().getItems()) {
            kg = kg + riga.getColumn_qtaKg();
            litri = litri + riga.getColumn_qtaL();
        }
        controller.editText_qta_giacenza.setText(FXMLDocumentController.util.MyMathRound(kg, 3) + "");
        controller.editText_qtalitri_giacenza.setText(FXMLDocumentController.util.MyMathRound(litri, 3) + "");
    }
}
