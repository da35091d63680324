/*
 * Text cell validated by TESTO_INTERO. Its conferma commits the value and then recomputes the
 * row's seal total with EditingCellIntegerAPool.totale.
 */
package vin.Class;

import vin.controller.TabDERIController;

/**
 * Last band-seal number ("a") of an unloaded lot in the derived-product screen. The column's
 * handler stores it; then the row's total of seals is set to a - da + 1 when both numbers are
 * there, since the total column has no editor of its own and is saved with the seals. The da
 * cells and the loaded-lot cells are the same.
 */
public class EditingCellIntegerADERI extends EditingCellText<ColumnTablePoolCompletaImbottigliato, String> {

    public EditingCellIntegerADERI(TabDERIController controller) {
        super(TESTO_INTERO);
    }

    @Override
    protected void conferma(String valore) {
        ColumnTablePoolCompletaImbottigliato riga = getTableView().getItems().get(getIndex());
        commitEdit(valore);
        // The total is computed after the commit, so the column's handler has already stored the
        // edited number in the row that da and a are read from.
        riga.setColumn_tot(EditingCellIntegerAPool.totale(riga.getColumn_da(), riga.getColumn_a(), riga.getColumn_tot()));
    }
}
