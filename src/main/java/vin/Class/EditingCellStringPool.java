/*
 * Text cell: TESTO commits whatever is typed, after EditingCellText trims it.
 */
package vin.Class;

/**
 * Free-text cell (lot code, series, protocol number) of the labelling and bulk-to-bottled screens.
 */
public class EditingCellStringPool<S> extends EditingCellText<S, String> {

    public EditingCellStringPool() {
        super(TESTO);
    }
}
