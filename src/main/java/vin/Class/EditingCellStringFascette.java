/*
 * Text cell with the TESTO converter: the trimmed text is committed as typed, with no check.
 */
package vin.Class;

/**
 * Series of the band seals of a lot (derived-product screen). The argument is not used (always
 * null).
 */
public class EditingCellStringFascette<S> extends EditingCellText<S, String> {

    public EditingCellStringFascette(Object controller) {
        super(TESTO);
    }
}
