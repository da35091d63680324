/*
 * Text cell validated by TESTO_DECIMALE: "12,5" is stored as "12.5", empty text passes, and "abc"
 * is refused.
 */
package vin.Class;

/**
 * Decimal value kept as text (alcohol strengths, IGP percentage, other varieties...) of the
 * operation screens.
 */
public class EditingCellDoubleString<S> extends EditingCellText<S, String> {

    public EditingCellDoubleString() {
        super(TESTO_DECIMALE);
    }
}
