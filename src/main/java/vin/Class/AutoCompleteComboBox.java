/*
 * Makes an editable combo box whose list narrows to the items whose toString starts with the typed
 * text, ignoring case. setInitItems wraps the caller's list in a FilteredList and then a
 * SortedList, and shows the sorted view. Key-release events then change the filter predicate, the
 * selection and the popup, and mouse clicks select the item matching the editor text. Matching
 * always uses toString; the StringConverter passed in goes to the ComboBox itself.
 */
package vin.Class;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.StringConverter;

public class AutoCompleteComboBox<T> extends ComboBox<T> {

    /**
     * Created by setInitItems. Its predicate is the live filter, and the field stays null until
     * that method runs.
     */
    private FilteredList<T> filteredItems;
    private SortedList<T> sortedItems;

    public AutoCompleteComboBox(StringConverter<T> converter) {
        this.setEditable(true);
        this.setOnKeyReleased(event -> handleOnKeyReleasedEvent(event));

        this.setOnMouseClicked(event -> handleOnMouseClicked(event));
        super.setConverter(converter);
    }

    /**
     * Selects every item whose toString equals the editor text, so with duplicates the last match
     * stays selected.
     */
    private void handleOnMouseClicked(MouseEvent e) {
        this.getItems()
                .stream()
                .filter(item -> item.toString().equals(this.getEditor().getText()))
                .forEach(item -> this.getSelectionModel().select(item));

        setCaretPositionToEnd();
    }

    private void handleOnKeyReleasedEvent(KeyEvent e) {
        if (e.getCode() == KeyCode.UP || e.getCode() == KeyCode.DOWN) {
            this.getItems()
                    .stream()
                    .filter(item -> item.toString().equals(this.getEditor().getText()))
                    .forEach(item -> this.getSelectionModel().select(item));
            this.show();
            setCaretPositionToEnd();
        } else if (e.getCode() == KeyCode.ENTER || e.getCode() == KeyCode.TAB) {
            String editorStr = this.getEditor().getText();
            this.getSelectionModel().clearSelection();
            this.getEditor().setText(editorStr);
            this.setItems(sortedItems);

            this.getItems()
                    .stream()
                    .filter(item -> item.toString().equals(editorStr))
                    .forEach(item -> this.getSelectionModel().select(item));
            this.getEditor().selectEnd();
            if (e.getCode() == KeyCode.ENTER) {
                this.getEditor().deselect();
            }
            this.hide();
        } else if (e.getText().length() == 1) {
            this.getSelectionModel().clearSelection();

            // If the editor is still empty, the typed character is written into it so the filter
            // has a prefix to match.
            if (this.getEditor().getText().length() == 0) {
                this.getEditor().setText(e.getText());
            }

            filterSelectionList();
            this.show();
        } else if (e.getCode() == KeyCode.BACK_SPACE && this.getEditor().getText().length() > 0) {
            String editorStr = this.getEditor().getText();
            this.getSelectionModel().clearSelection();
            this.getEditor().setText(editorStr);
            // The list sizes before and after show whether the shorter prefix let more items
            // through; in that case the popup is hidden and shown again.
            int beforeFilter = this.getItems().size();
            filterSelectionList();
            int afterFilter = this.getItems().size();
            if (afterFilter > beforeFilter) {
                this.hide();
            }
            this.show();

        } else if (e.getCode() == KeyCode.BACK_SPACE && this.getEditor().getText().length() == 0) {
            clearSelection();
            this.hide();
            this.show();
        }
    }

    private void filterSelectionList() {
        setFilteredItems();
        setCaretPositionToEnd();
    }

    private void setFilteredItems() {
        filteredItems.setPredicate(item -> item.toString()
                .toLowerCase()
                .startsWith(this.getEditor().getText().toLowerCase()));
    }

    private void setCaretPositionToEnd() {
        this.getEditor().selectEnd();
        this.getEditor().deselect();
    }

    /**
     * Must run before the first typed character, because filtering reads filteredItems. The
     * caller's list stays the source, so later changes to it show up through the filter.
     */
    public void setInitItems(ObservableList<T> values) {
        this.filteredItems = new FilteredList<T>(values);
        this.sortedItems = new SortedList(filteredItems);
        this.setItems(sortedItems);
    }

    public void clearSelection() {
        this.getSelectionModel().clearSelection();
        this.getEditor().clear();
        if (this.filteredItems != null) {
            this.filteredItems.setPredicate(item -> true);
        }
    }

    /**
     * Reads through getItems, so the index refers to the filtered and sorted view; returns null
     * when nothing is selected.
     */
    public T getSelectedItem() {
        T selectedItem = null;
        if (this.getSelectionModel().getSelectedIndex() > -1) {
            selectedItem = this.getItems().get(this.getSelectionModel().getSelectedIndex());
        }
        return selectedItem;
    }

    /**
     * Selects only the first item whose toString equals value; an empty value changes nothing.
     */
    @SuppressWarnings("unchecked")
    public void select(String value) {

        if (!value.isEmpty()) {
            this.getItems()
                    .stream()
                    .filter(item -> value.equals(item.toString()))
                    .findFirst()
                    .ifPresent(item -> this.getSelectionModel().select(item));

        }
    }

}
