/*
 * Adds nothing to EditingCellDoubleKgGIIN; the parent's header test picks the unit, so the same
 * code serves this column.
 */
package vin.Class;

import vin.controller.TabGIINController;

/**
 * Litre column of the opening-stock tanks; works as EditingCellDoubleKgGIIN (the column header
 * tells the unit).
 */
public class EditingCellDoubleLGIIN extends EditingCellDoubleKgGIIN {

    public EditingCellDoubleLGIIN(TabGIINController controller) {
        super(controller);
    }
}
