/*
 * Inherits conferma, so editing da also recounts the lot's seal total.
 */
package vin.Class;

/**
 * First band-seal number ("da") of a lot in the labelling screen; works as
 * EditingCellIntegerAPool.
 */
public class EditingCellIntegerDAPool extends EditingCellIntegerAPool {

    public EditingCellIntegerDAPool() {
        super();
    }
}
