/*
 * Text cell validated by TESTO_INTERO: "30" passes, "1,5" is refused, and empty text is allowed.
 */
package vin.Class;

/**
 * Whole number kept as text (days of ageing) of the document screens.
 */
public class EditingCellIntDocumenti<S> extends EditingCellText<S, String> {

    public EditingCellIntDocumenti() {
        super(TESTO_INTERO);
    }
}
