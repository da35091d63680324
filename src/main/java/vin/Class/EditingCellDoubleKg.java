/*
 * Plain decimal cell: DECIMALE parses the text, accepting a comma, and commits the number
 * unchanged.
 */
package vin.Class;

/**
 * Kilogram quantity of a product handled by weight without tanks (kg table of the document
 * screens). The argument is not used (always null).
 */
public class EditingCellDoubleKg<S> extends EditingCellText<S, Double> {

    public EditingCellDoubleKg(Object controller) {
        super(DECIMALE);
    }
}
