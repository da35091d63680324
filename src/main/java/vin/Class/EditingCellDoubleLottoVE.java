/*
 * Decimal cell committing the package count that DECIMALE parses, with a comma read as a decimal
 * point.
 */
package vin.Class;

import vin.controller.TabUSSDController;

/**
 * Quantity (packages) of a bottled lot in the sales document screen. The controller is not needed.
 */
public class EditingCellDoubleLottoVE<S> extends EditingCellText<S, Double> {

    public EditingCellDoubleLottoVE(TabUSSDController controller) {
        super(DECIMALE);
    }
}
