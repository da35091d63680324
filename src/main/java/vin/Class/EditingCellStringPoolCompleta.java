/*
 * Text cell committing the trimmed typed text through TESTO, with no check.
 */
package vin.Class;

/**
 * Free-text cell (lot code) of the operation screens.
 */
public class EditingCellStringPoolCompleta<S> extends EditingCellText<S, String> {

    public EditingCellStringPoolCompleta() {
        super(TESTO);
    }
}
