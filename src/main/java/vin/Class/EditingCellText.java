/*
 * Each cell keeps one TextField, built on its first edit and then reused. startEdit loads the
 * field with the item's text and selects all of it, and updateItem keeps it in step while editing.
 * Enter trims the text, passes it to the converter given to the constructor, and hands the result
 * to conferma. Subclasses override conferma to check the value, commit it and update other fields
 * of the row. The table is refreshed afterwards whatever conferma did.
 */
package vin.Class;

import java.util.function.Function;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import vin.controller.FXMLDocumentController;

/**
 * Table cell edited in a text field: a click on the selected cell (or a double click) opens the
 * field, Enter turns the text into the column's value and commits it, so the onEditCommit handler
 * of the column runs; Escape cancels. Text the converter refuses (e.g. "1.2.3" in a number
 * column) is not committed and a toast says so. The String, Double and Integer cells of the
 * operation screens are this class with one of the converters below.
 */
public class EditingCellText<S, T> extends TableCell<S, T> {

    /** Free text. */
    public static final Function<String, String> TESTO = s -> s;
    /** Decimal number; a comma is taken as decimal separator. */
    public static final Function<String, Double> DECIMALE = s -> Double.valueOf(s.replace(',', '.'));
    /** Whole number. */
    public static final Function<String, Integer> INTERO = Integer::valueOf;
    /** Decimal number kept as text (comma turned into a dot); empty text stays allowed. */
    public static final Function<String, String> TESTO_DECIMALE = s -> {
        String v = s.replace(',', '.');
        if (!v.isEmpty()) {
            // The parsed number is discarded; the call only makes text such as "1.2.3" or "abc"
            // throw NumberFormatException, while "12,5" returns "12.5".
            Double.valueOf(v);
        }
        return v;
    };
    /** Whole number kept as text; empty text stays allowed. */
    public static final Function<String, String> TESTO_INTERO = s -> {
        if (!s.isEmpty()) {
            // The same check for whole numbers: "12" passes and "1.5" throws.
            Integer.valueOf(s);
        }
        return s;
    };

    private TextField textField;
    /**
     * Turns the trimmed text into the column's value type and throws NumberFormatException for
     * text it refuses.
     */
    private final Function<String, T> converti;

    public EditingCellText(Function<String, T> converti) {
        this.converti = converti;
    }

    @Override
    public void startEdit() {
        super.startEdit();
        // super.startEdit leaves the cell not editing when the table, column or cell is not
        // editable, and then nothing changes.
        if (!isEditing()) {
            return;
        }
        if (textField == null) {
            createTextField();
        }
        textField.setText(getString());
        setText(null);
        setGraphic(textField);
        textField.requestFocus();
        textField.selectAll();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getString());
        setGraphic(null);
    }

    @Override
    public void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            // While the cell is editing, startEdit has already built textField.
            textField.setText(getString());
            setText(null);
            setGraphic(textField);
        } else {
            setText(getString());
            setGraphic(null);
        }
    }

    private void createTextField() {
        textField = new TextField();
        // The width is taken once, from the cell's width at the moment the field is first built.
        textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
        textField.setOnAction(t -> {
            T valore;
            try {
                // For example, " 1,5 " becomes 1.5 under DECIMALE. Empty text also throws under
                // DECIMALE and INTERO, so it is refused in number columns.
                valore = converti.apply(textField.getText().trim());
            } catch (NumberFormatException ex) {
                FXMLDocumentController.toast.startToast("Valore non valido: " + textField.getText(), "ERRORE", "ERRORE");
                // Returning here leaves the cell editing with the typed text in place, so the user
                // can correct it.
                return;
            }
            conferma(valore);
            // The rows' getters are not observed: refreshing shows what the row now holds (the paired
            // kg/litre column the screen's handler computed, or the old value when it refused this one).
            getTableView().refresh();
            t.consume();
        });
        textField.setOnKeyReleased(t -> {
            // Handled on key release; Escape closes the field without converting or committing
            // anything.
            if (t.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
                t.consume();
            }
        });
    }

    /** Commits the value; cells that check it first or update other fields override this. */
    protected void conferma(T valore) {
        // Subclasses that check the value call commitEdit only when it passes, so skipping it
        // leaves the row unchanged.
        commitEdit(valore);
    }

    private String getString() {
        // A Double shows through toString, so 12 appears as "12.0".
        return getItem() == null ? "" : getItem().toString();
    }
}
