/*
 * Only chooses the purchase screen's tank table, its list and the load flag; all other behaviour
 * comes from EditingCellDoubleVascaVE.
 */
package vin.Class;

import vin.controller.TabCASDController;

/**
 * Kg or litre quantity of a tank in the purchase screen: EditingCellDoubleVascaVE on that screen's
 * tank table (a load, checked against the tank's free room).
 */
public class EditingCellDoubleVascaAQ extends EditingCellDoubleVascaVE {

    public EditingCellDoubleVascaAQ(TabCASDController controller) {
        super(controller.table_vasca_aq, controller.lista_vasca_aq, true);
    }
}
