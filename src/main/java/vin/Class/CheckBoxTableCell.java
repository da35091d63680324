/*
 * Shows a table column's value as a centered, disabled check box bound to the row's
 * BooleanProperty, so the box reflects the value but the user cannot toggle it.
 */
package vin.Class;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;

public class CheckBoxTableCell<S,T> extends TableCell<S, T> {
 
	/** The check box for this cell */
	private final CheckBox checkBox;
	private ObservableValue<T> ov;
        private ObservableValue<S> ovs;
 
	/**
	 * Creates a new {@link CheckBoxTableCell} which shows a check box. This
	 * special table cell is dedicated for use within the JavaFX TableView
	 * control.
	 */
	public CheckBoxTableCell() {
            this.checkBox = new CheckBox();
            this.checkBox.setAlignment(Pos.CENTER);
            setAlignment(Pos.CENTER);
            setGraphic(checkBox);
	}
 
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateItem(final T item, final boolean empty) {
		super.updateItem(item, empty);
 
		if (empty) {
			setText(null);
			setGraphic(null);
		} else {
			this.checkBox.setDisable(true);
			setGraphic(this.checkBox);
 
			// Cells are reused for other rows, so the binding to the previous row's property is
			// removed before binding to the new one; otherwise the box would stay tied to several
			// rows.
			if (ov instanceof BooleanProperty) {
				this.checkBox.selectedProperty().unbindBidirectional(
						(BooleanProperty) ov);
			}
 
			this.ov = getTableColumn().getCellObservableValue(getIndex());
			// A value that is not a BooleanProperty leaves the box unbound, keeping whatever state
			// it already had.
			if (ov instanceof BooleanProperty) {
				this.checkBox.selectedProperty().bindBidirectional(
						(BooleanProperty) ov);
			}
		}
	}
}
