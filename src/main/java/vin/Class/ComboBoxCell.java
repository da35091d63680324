/*
 * Table cell that swaps its text for a combo box while editing. The combo box is built on the
 * first startEdit and then reused, and it is bound to the list passed in; updateItem and
 * cancelEdit switch the cell back to the description text.
 */
package vin.Class;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;

/**
 * Cell choosing a code/description pair (sugar content, certifying body) from the given list,
 * which the screen keeps filled: picking an entry commits it, so the column's onEditCommit handler
 * stores it. The description is shown.
 */
public class ComboBoxCell<S> extends TableCell<S, CodiceDescrizione> {

    private final ObservableList<CodiceDescrizione> lista;
    private ComboBox<CodiceDescrizione> comboBox;

    public ComboBoxCell(ObservableList<CodiceDescrizione> lista) {
        this.lista = lista;
    }

    @Override
    public void startEdit() {
        if (comboBox == null) {
            // The combo box wraps the caller's list itself, so entries the screen adds or removes
            // appear here as well.
            comboBox = new ComboBox<>(lista);
            comboBox.setMaxWidth(Double.MAX_VALUE);
            comboBox.setOnAction(t -> {
                if (isEditing()) {
                    commitEdit(comboBox.getValue());
                }
            });
        }
        // Set before editing starts, so this does not count as a choice.
        comboBox.setValue(getItem());
        super.startEdit();
        // super.startEdit may leave the cell not editing when the table or column is not editable,
        // and in that case the combo box is never shown.
        if (isEditing()) {
            setText(null);
            setGraphic(comboBox);
            comboBox.requestFocus();
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getString());
        setGraphic(null);
    }

    @Override
    public void updateItem(CodiceDescrizione item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            setText(null);
            setGraphic(comboBox);
        } else {
            setText(getString());
            setGraphic(null);
        }
    }

    private String getString() {
        // This shows the description rather than toString, so an item without a description shows
        // an empty cell, while the combo box lists it by its code.
        return getItem() == null ? "" : getItem().getDescrizione();
    }
}
