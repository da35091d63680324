/*
 * Decimal cell: the package count is parsed by DECIMALE, with a comma allowed, and committed as is
 * for the column's handler.
 */
package vin.Class;

import vin.controller.TabAUCOController;

/**
 * Quantity (packages) of a bottled lot in the self-consumption document screen. The controller is
 * not needed.
 */
public class EditingCellDoubleLottoAU<S> extends EditingCellText<S, Double> {

    public EditingCellDoubleLottoAU(TabAUCOController controller) {
        super(DECIMALE);
    }
}
