/*
 * Decimal cell committing the number DECIMALE parses, with a comma counting as the decimal point.
 */
package vin.Class;

/**
 * Quantity (packages) of a lot row in the operation screens.
 */
public class EditingCellDoublePoolCompleta<S> extends EditingCellText<S, Double> {

    public EditingCellDoublePoolCompleta() {
        super(DECIMALE);
    }
}
