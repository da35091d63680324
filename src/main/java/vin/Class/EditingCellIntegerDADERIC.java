/*
 * Inherits everything: each commit is followed by the parent's recount of the total from the row's
 * da and a values.
 */
package vin.Class;

import vin.controller.TabDERIController;

/**
 * First band-seal number ("da") of a loaded lot in the derived-product screen; works as
 * EditingCellIntegerADERI.
 */
public class EditingCellIntegerDADERIC extends EditingCellIntegerADERI {

    public EditingCellIntegerDADERIC(TabDERIController controller) {
        super(controller);
    }
}
