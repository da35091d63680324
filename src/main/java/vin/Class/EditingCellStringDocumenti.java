/*
 * Text cell whose TESTO converter commits the typed text, trimmed, unchanged.
 */
package vin.Class;

/**
 * Free-text cell (protocol number, lot code) of the document screens.
 */
public class EditingCellStringDocumenti<S> extends EditingCellText<S, String> {

    public EditingCellStringDocumenti() {
        super(TESTO);
    }
}
