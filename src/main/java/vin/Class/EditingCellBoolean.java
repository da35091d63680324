/*
 * Table cell showing a single CheckBox, built with the cell and reused for every row the cell
 * displays. updateItem sets the box from the item, with null counting as unchecked. The box's
 * action handler asks the table to start editing this cell, then either commits or reverts.
 */
package vin.Class;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;

/**
 * Check box cell (send to SIAN flag, admin flag...): a click on the box commits the new state, so
 * the column's onEditCommit handler stores it. When the table or column is not editable the click
 * is undone.
 */
public class EditingCellBoolean<S> extends TableCell<S, Boolean> {

    private final CheckBox checkBox = new CheckBox();

    public EditingCellBoolean() {
        setAlignment(Pos.CENTER);
        checkBox.setOnAction(t -> {
            // Read first: starting the edit refreshes the cell from the row, resetting the box.
            boolean valore = checkBox.isSelected();
            getTableView().edit(getIndex(), getTableColumn());
            if (isEditing()) {
                commitEdit(valore);
            } else {
                // For example, if the box was unchecked and the click checked it (valore true),
                // the box is set back to unchecked when editing could not start.
                checkBox.setSelected(!valore);
            }
        });
    }

    @Override
    public void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        if (empty) {
            setGraphic(null);
        } else {
            checkBox.setSelected(item != null && item);
            setGraphic(checkBox);
        }
    }
}
