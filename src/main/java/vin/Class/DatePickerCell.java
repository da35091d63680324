/*
 * Table cell that swaps its dd/MM/yyyy text for a DatePicker while editing. The picker is built on
 * the first startEdit and then reused. Its action handler turns the chosen LocalDate into a Date
 * and commits it, and updateItem and cancelEdit switch the cell back to text.
 */
package vin.Class;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;

/**
 * Date cell (certificate date) edited with a date picker: picking a date, or emptying the field,
 * commits it as a java.util.Date, so the column's onEditCommit handler stores it. Shown as
 * dd/MM/yyyy.
 */
public class DatePickerCell<S> extends TableCell<S, Date> {

    private DatePicker datePicker;

    @Override
    public void startEdit() {
        if (datePicker == null) {
            datePicker = new DatePicker();
            datePicker.setOnAction(t -> {
                if (isEditing()) {
                    LocalDate data = datePicker.getValue();
                    // The committed Date is midnight of the chosen day in the system time zone, so
                    // any time of day the old value carried is dropped.
                    commitEdit(data == null ? null : Date.from(data.atStartOfDay(ZoneId.systemDefault()).toInstant()));
                }
            });
        }
        // Set before editing starts, so this does not count as a choice. getTime() also works
        // for java.sql.Date, whose toInstant() throws.
        datePicker.setValue(getItem() == null ? null
                : Instant.ofEpochMilli(getItem().getTime()).atZone(ZoneId.systemDefault()).toLocalDate());
        super.startEdit();
        // super.startEdit may leave the cell not editing when the table or column is not editable,
        // and the picker then stays hidden.
        if (isEditing()) {
            setText(null);
            setGraphic(datePicker);
            datePicker.requestFocus();
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getString());
        setGraphic(null);
    }

    @Override
    public void updateItem(Date item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            setText(null);
            setGraphic(datePicker);
        } else {
            setText(getString());
            setGraphic(null);
        }
    }

    private String getString() {
        // Day and month are zero-padded to two digits and the year has four; a null item shows as
        // an empty cell.
        return getItem() == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(getItem());
    }
}
