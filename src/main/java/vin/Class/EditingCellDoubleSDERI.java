/*
 * Passes the screen's unloaded-product field and carico = false to EditingCellDoublePoolSimple, so
 * the limit becomes the tank's giacenza.
 */
package vin.Class;

import vin.controller.TabDERIController;

/**
 * Kg or litre quantity of an unloaded tank in the derived-product screen, converted with the
 * density of the unloaded product and checked against the tank's stock.
 */
public class EditingCellDoubleSDERI extends EditingCellDoublePoolSimple {

    public EditingCellDoubleSDERI(TabDERIController controller) {
        super(controller.editText_prodottoS_deri, false);
    }
}
