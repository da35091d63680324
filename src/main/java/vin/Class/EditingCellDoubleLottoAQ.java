/*
 * Decimal cell: DECIMALE parses the package count, accepting a comma, and it is committed
 * unchanged for the column's handler.
 */
package vin.Class;

import vin.controller.TabCASDController;

/**
 * Quantity (packages) of a bottled lot in the purchase document screen. The controller is not
 * needed.
 */
public class EditingCellDoubleLottoAQ<S> extends EditingCellText<S, Double> {

    public EditingCellDoubleLottoAQ(TabCASDController controller) {
        super(DECIMALE);
    }
}
