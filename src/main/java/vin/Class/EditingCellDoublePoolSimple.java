/*
 * Runs its work when Enter is pressed in the cell's field. It reads the edited row, looks up the
 * product's density and category unit through FXMLDocumentController.ricerca, derives the other
 * unit and checks the limit. Only then does it commit and write the paired column. The product
 * field is read at every commit, so the conversion follows the product the screen shows at that
 * moment; carico picks which limit applies.
 */
package vin.Class;

import java.util.HashMap;

import javafx.scene.control.TextField;

import vin.controller.FXMLDocumentController;

/**
 * Quantity cell of a tank row (ColumnTablePoolSimple) in a screen whose handlers only store the
 * edited column. The column header tells the unit ("kg" in it means kilograms, else litres); the
 * other unit is worked out with the density of the product in the given field (kg products with
 * a density below 99, else one to one), as the screens' own quantity handlers do. With tank
 * management on, a load may not exceed the tank's free room (residuo x 100 litres) and an unload
 * the tank's stock; a refused value is not committed. After the commit the paired column is set
 * (derived kilograms rounded up when KG_ROUNDUP is on).
 */
public class EditingCellDoublePoolSimple extends EditingCellText<ColumnTablePoolSimple, Double> {

    private final TextField prodotto;
    private final boolean carico;

    public EditingCellDoublePoolSimple(TextField prodotto, boolean carico) {
        super(DECIMALE);
        this.prodotto = prodotto;
        this.carico = carico;
    }

    @Override
    protected void conferma(Double valore) {
        try {
            // The row is fetched before commitEdit because the paired column is written into this
            // same object afterwards.
            ColumnTablePoolSimple riga = getTableView().getItems().get(getIndex());
            String codice = prodotto.getText().trim();
            double massa = FXMLDocumentController.ricerca.getMassaFromProdottoReturn(codice);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(
                    FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(codice)).toLowerCase();
            // For example, um "kg" with density 0.98 gives fattore 0.98. A density of 0 or of 99
            // and above, or um "l", gives 1, so kilograms equal litres.
            double fattore = um.equals("kg") && massa > 0 && massa < 99 ? massa : 1;
            // The header test ignores case: a header such as "Qta Kg" selects kilograms, and any
            // header without "kg" selects litres.
            boolean kg = getTableColumn().getText().toLowerCase().contains("kg");
            double qtaL = kg ? FXMLDocumentController.util.MyMathRound(valore / fattore, 3) : valore;
            // For example, with fattore 0.98, 100 typed in the kg column gives 100 / 0.98 ≈ 102.04
            // litres, and 100 typed in the litre column gives 98 kg.
            double qtaKg = kg ? valore : FXMLDocumentController.util.MyMathRound(valore * fattore, 3);

            HashMap lis = FXMLDocumentController.util.getParameters();
            // The check compares litres, so it applies where litres are known: kg products with a
            // density, or products in litres.
            if ((boolean) lis.get("GESTIONE_VASCHE") && (um.equals("kg") && massa > 0 || um.equals("l"))) {
                // residuo times 100 gives litres: residuo 1.0 allows 100 litres, so the 102.04
                // litres above are refused. An unload is compared with giacenza directly.
                double limite = carico ? FXMLDocumentController.util.MyMathRound(riga.getColumn_residuo() * 100, 3) : riga.getColumn_giacenza();
                if (qtaL > limite) {
                    FXMLDocumentController.toast.startToast(carico ? "La Qta inserita non può essere superiore al Residuo."
                            : "La Qta inserita non può essere superiore alla Giacenza.", "ERRORE", "ERRORE");
                    return;
                }
            }
            // Committing lets the column's handler store the edited value; the paired column is
            // written only after a value has passed the check.
            commitEdit(valore);
            if (kg) {
                riga.setColumn_qtaL(qtaL);
            } else {
                // RoundUpCeiling applies only to derived kilograms; derived litres never go
                // through it.
                riga.setColumn_qtaKg((boolean) lis.get("KG_ROUNDUP") ? FXMLDocumentController.util.RoundUpCeiling(qtaKg) : qtaKg);
            }
        } catch (Exception ex) {
            // Any exception from the lookups or the parameters before commitEdit leaves the value
            // uncommitted, and the toast shows the exception text.
            FXMLDocumentController.toast.startToast(ex.toString(), "ERRORE", "ERRORE");
        }
    }
}
