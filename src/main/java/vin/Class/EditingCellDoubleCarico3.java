/*
 * Plain decimal cell: DECIMALE parses the text, accepting a comma, and the number is committed
 * unchanged for the screen's handler.
 */
package vin.Class;

/**
 * Quantity (kg or litres) of a loaded tank in the operation screens; the screen's
 * caricoControlloKg/L handler checks and converts the committed value. The argument is not used.
 */
public class EditingCellDoubleCarico3<S> extends EditingCellText<S, Double> {

    public EditingCellDoubleCarico3(String s) {
        super(DECIMALE);
    }
}
