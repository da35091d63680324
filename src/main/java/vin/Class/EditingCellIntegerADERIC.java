/*
 * Only passes the controller on; conferma, the commit and the total all come unchanged from
 * EditingCellIntegerADERI.
 */
package vin.Class;

import vin.controller.TabDERIController;

/**
 * Last band-seal number ("a") of a loaded lot in the derived-product screen; works as
 * EditingCellIntegerADERI.
 */
public class EditingCellIntegerADERIC extends EditingCellIntegerADERI {

    public EditingCellIntegerADERIC(TabDERIController controller) {
        super(controller);
    }
}
