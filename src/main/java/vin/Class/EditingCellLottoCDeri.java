/*
 * Decimal cell committing the package count DECIMALE parses, with a comma allowed.
 */
package vin.Class;

/**
 * Quantity (packages) of a loaded lot in the derived-product screen.
 */
public class EditingCellLottoCDeri<S> extends EditingCellText<S, Double> {

    public EditingCellLottoCDeri() {
        super(DECIMALE);
    }
}
