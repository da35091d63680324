/*
 * Integer cell built on INTERO, so both empty text and "1.5" are refused.
 */
package vin.Class;

/**
 * Whole-number cell (user id of the users table).
 */
public class EditingCellInteger<S> extends EditingCellText<S, Integer> {

    public EditingCellInteger() {
        super(INTERO);
    }
}
