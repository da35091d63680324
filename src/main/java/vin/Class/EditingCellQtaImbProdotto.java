/*
 * Text cell validated by TESTO_DECIMALE whose conferma both commits the value and stores it in the
 * row.
 */
package vin.Class;

/**
 * Quantity per package of a Mexal article linked in the product registry. Its column registers no
 * onEditCommit handler, so the cell writes the committed value into the row itself. The argument
 * is not used (always null).
 */
public class EditingCellQtaImbProdotto extends EditingCellText<ColumnTableSearchComponenteMexal, String> {

    public EditingCellQtaImbProdotto(Object controller) {
        super(TESTO_DECIMALE);
    }

    @Override
    protected void conferma(String valore) {
        ColumnTableSearchComponenteMexal riga = getTableView().getItems().get(getIndex());
        commitEdit(valore);
        // Nothing else stores the value, so without this write the refresh that follows in
        // EditingCellText would show the old one.
        riga.setColumn_qta(valore);
    }
}
