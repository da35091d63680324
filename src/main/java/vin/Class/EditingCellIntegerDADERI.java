/*
 * Same code as the "a" cell: the parent commits the number, then recomputes the total from both da
 * and a.
 */
package vin.Class;

import vin.controller.TabDERIController;

/**
 * First band-seal number ("da") of an unloaded lot in the derived-product screen; works as
 * EditingCellIntegerADERI.
 */
public class EditingCellIntegerDADERI extends EditingCellIntegerADERI {

    public EditingCellIntegerDADERI(TabDERIController controller) {
        super(controller);
    }
}
