/*
 * Passes the screen's loaded-product field and carico = true to EditingCellDoublePoolSimple, which
 * does all the converting and checking.
 */
package vin.Class;

import vin.controller.TabDERIController;

/**
 * Kg or litre quantity of a loaded tank in the derived-product screen, converted with the density
 * of the loaded product and checked against the tank's free room.
 */
public class EditingCellDoubleCDERI extends EditingCellDoublePoolSimple {

    public EditingCellDoubleCDERI(TabDERIController controller) {
        super(controller.editText_prodottoC_deri, true);
    }
}
