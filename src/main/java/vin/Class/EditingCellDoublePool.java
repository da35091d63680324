/*
 * Decimal cell: DECIMALE parses the text, accepting a comma, and commits the number unchanged.
 */
package vin.Class;

/**
 * Quantity of a lot row (labelling, bulk-to-bottled) and of a tank in the tank-zeroing list.
 */
public class EditingCellDoublePool<S> extends EditingCellText<S, Double> {

    public EditingCellDoublePool() {
        super(DECIMALE);
    }
}
