/*
 * Text cell checked by TESTO_DECIMALE: "13,5" is stored as "13.5", and "abc" is refused.
 */
package vin.Class;

/**
 * Decimal value kept as text (alcohol strengths, IGP percentage) of the document screens.
 */
public class EditingCellStringDouble<S> extends EditingCellText<S, String> {

    public EditingCellStringDouble() {
        super(TESTO_DECIMALE);
    }
}
