/*
 * Text cell with the TESTO converter, committing the trimmed text as typed, with no check.
 */
package vin.Class;

/**
 * Free-text cell: lot code of the derived-product screen, user name and password of the users
 * table.
 */
public class EditingCellStringLotto<S> extends EditingCellText<S, String> {

    public EditingCellStringLotto() {
        super(TESTO);
    }
}
