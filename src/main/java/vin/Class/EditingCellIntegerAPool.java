/*
 * Text cell validated by TESTO_INTERO. Its conferma commits the value, then rewrites the row's
 * total with the static totale, which the derived-product cells share.
 */
package vin.Class;

/**
 * Last band-seal number ("a") of a lot in the labelling screen. The column's handler stores it;
 * then the row's total of seals is set to a - da + 1 when both numbers are there, since the total
 * column has no editor of its own and is saved with the lot.
 */
public class EditingCellIntegerAPool extends EditingCellText<ColumnTablePoolCompleta, String> {

    public EditingCellIntegerAPool() {
        super(TESTO_INTERO);
    }

    @Override
    protected void conferma(String valore) {
        ColumnTablePoolCompleta riga = getTableView().getItems().get(getIndex());
        commitEdit(valore);
        // Reads the row's stored da and a after the column's handler has stored the edited one.
        riga.setColumn_totale(totale(riga.getColumn_da(), riga.getColumn_a(), riga.getColumn_totale()));
    }

    /** Number of seals from da to a inclusive, or the old total while either number is missing. */
    static String totale(String da, String a, String vecchio) {
        if (da == null || a == null || da.trim().isEmpty() || a.trim().isEmpty()) {
            return vecchio;
        }
        // For example, da " 101" and a "150" are trimmed and give 150 - 101 + 1 = 50 seals.
        return (Integer.parseInt(a.trim()) - Integer.parseInt(da.trim()) + 1) + "";
    }
}
