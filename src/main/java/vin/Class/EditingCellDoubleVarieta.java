/*
 * Decimal cell committing the percentage DECIMALE parses; "12,5" becomes 12.5.
 */
package vin.Class;

/**
 * Percentage of a grape variety in the product registry.
 */
public class EditingCellDoubleVarieta<S> extends EditingCellText<S, Double> {

    public EditingCellDoubleVarieta() {
        super(DECIMALE);
    }
}
