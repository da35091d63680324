package vin.Class;

/**
 * Quantity (packages) of an unloaded lot in the derived-product screen.
 */
public class EditingCellLottoSDeri<S> extends EditingCellText<S, Double> {

    public EditingCellLottoSDeri() {
        super(DECIMALE);
    }
}
