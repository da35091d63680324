/*
 * Decimal cell that recounts the opening-stock totals from every lot row on each commit. The
 * capacity label gives the litres per package, the controller's product field gives the density,
 * and both total labels are rewritten.
 */
package vin.Class;

import javafx.scene.control.Label;

import vin.controller.FXMLDocumentController;
import vin.controller.TabGIINController;

/**
 * Quantity (packages) of a lot in the opening-stock screen. After the commit the screen's totals
 * are summed again over all lots, as its add/remove lot buttons do: litres = packages x nominal
 * volume (the capacity label), kilograms = litres x the product's density when below 99, else
 * equal to the litres.
 */
public class EditingCellLottoGiacenza extends EditingCellText<ColumnTableLottoGiacenza, Double> {

    private final Label qtaKg;
    private final Label qtaLitri;
    private final Label capacita;
    private final TabGIINController controller;

    public EditingCellLottoGiacenza(Label qtaKg, Label qtaLitri, Label capacita, TabGIINController controller) {
        super(DECIMALE);
        this.qtaKg = qtaKg;
        this.qtaLitri = qtaLitri;
        this.capacita = capacita;
        this.controller = controller;
    }

    @Override
    protected void conferma(Double valore) {
        // The value is committed first, so the column's handler has stored the new count before
        // the rows are summed.
        commitEdit(valore);
        try {
            double massa = FXMLDocumentController.ricerca.getMassaFromProdottoReturn(controller.editText_tipovino_giacenza1.getText().trim());
            // Text that is not a number throws here. The catch shows a toast and the labels keep
            // their old totals, although the count is already committed.
            double volume = Double.parseDouble(capacita.getText().trim());
            double litri = 0.0;
            for (ColumnTableLottoGiacenza riga : getTableView().getItems()) {
                litri = litri + riga.getColumn_qta() * volume;
            }
            // For example, 10 packages of 0.75 give 7.5 litres. Density 0.99 gives 7.425 kg, and
            // density 0 or 99 and above gives 7.5.
            double kg = massa > 0.0 && massa < 99.0 ? litri * massa : litri;
            qtaKg.setText(FXMLDocumentController.util.MyMathRound(kg, 3) + "");
            qtaLitri.setText(FXMLDocumentController.util.MyMathRound(litri, 3) + "");
        } catch (Exception ex) {
            FXMLDocumentController.toast.startToast(ex.toString(), "ERRORE", "ERRORE");
        }
    }
}
