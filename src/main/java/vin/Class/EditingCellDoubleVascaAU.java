/*
 * Only chooses the self-consumption screen's tank table, its list and carico = false; all other
 * behaviour comes from EditingCellDoubleVascaVE.
 */
package vin.Class;

import vin.controller.TabAUCOController;

/**
 * Kg or litre quantity of a tank in the self-consumption screen: EditingCellDoubleVascaVE on that
 * screen's tank table (an unload, checked against the tank's stock).
 */
public class EditingCellDoubleVascaAU extends EditingCellDoubleVascaVE {

    public EditingCellDoubleVascaAU(TabAUCOController controller) {
        super(controller.table_vasca_au, controller.lista_vasca_au, false);
    }
}
