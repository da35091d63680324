/*
 * Wraps the combo box's own item list in a filtered view, installs a converter that maps typed
 * text back to an item, and filters on every key release in the editor. The filter predicate lives
 * in the shared FilteredList: filter sets it from the editor text, and closing the popup clears it
 * so the full list shows next time. getComboBoxValue is a separate static helper that resolves the
 * current text to a CodiceDescrizione item.
 */
package vin.Uility;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

import vin.Class.CodiceDescrizione;

/**
 * Makes a combo box editable and filters its list while the user types: the popup shows the items
 * whose text contains what was typed (case ignored). The items must be set before this is attached;
 * the list set then may still change, the combo shows its changes. Typed text that is the text of
 * an item selects that item, any other text leaves the combo without a value.
 */
public class AutoCompleteComboBoxListener<T> {

    private final ComboBox<T> comboBox;
    private final ObservableList<T> data;
    private final FilteredList<T> filtered;

    public AutoCompleteComboBoxListener(ComboBox<T> comboBox) {
        this.comboBox = comboBox;
        // Kept as the unfiltered source, so the converter searches all items, not only those
        // currently visible.
        this.data = comboBox.getItems();
        this.filtered = new FilteredList<>(data);
        comboBox.setEditable(true);
        // Items are shown by toString, and fromString must give back the same object for the same
        // text. The selected value is therefore preferred over a search, and among items with
        // equal text the first in the list wins.
        comboBox.setConverter(new StringConverter<T>() {
            @Override
            public String toString(T item) {
                return item == null ? "" : item.toString();
            }

            @Override
            public T fromString(String text) {
                T value = comboBox.getValue();
                if (value != null && value.toString().equals(text)) {
                    return value;
                }
                for (T item : data) {
                    if (item != null && item.toString().equals(text)) {
                        return item;
                    }
                }
                return null;
            }
        });
        // From here on the combo shows the filtered view, and getItems() returns it rather than
        // the original list.
        comboBox.setItems(filtered);
        comboBox.getEditor().addEventHandler(KeyEvent.KEY_RELEASED, this::filter);
        // Clearing the predicate on hide makes the next opening show every item, not the last
        // filtered subset.
        comboBox.showingProperty().addListener((obs, wasShowing, showing) -> {
            if (!showing) {
                filtered.setPredicate(null);
            }
        });
    }

    private void filter(KeyEvent event) {
        switch (event.getCode()) {
            // Navigation, confirm and modifier keys do not change the text, so they leave the
            // current filter and popup untouched.
            case UP: case DOWN: case LEFT: case RIGHT: case HOME: case END: case ENTER: case TAB: case ESCAPE:
            case SHIFT: case CONTROL: case ALT:
                return;
            default:
        }
        String text = comboBox.getEditor().getText();
        // Text and caret are saved first, because changing the selection and the predicate below
        // can rewrite the editor.
        int caret = comboBox.getEditor().getCaretPosition();
        T value = comboBox.getValue();
        // Once the text no longer matches the selected item, the selection is dropped so the combo
        // keeps no value the text does not stand for.
        if (value != null && !value.toString().equals(text)) {
            comboBox.getSelectionModel().clearSelection();
        }
        String typed = text.toLowerCase();
        // Matches substrings ignoring case, e.g. typing "ros" keeps "Rosso" and "Rosato". The text
        // is captured once, so the predicate does not reread the editor.
        filtered.setPredicate(item -> item != null && item.toString().toLowerCase().contains(typed));
        // Restores the typed text if the list change replaced it, then puts the caret back where
        // the user left it.
        if (!comboBox.getEditor().getText().equals(text)) {
            comboBox.getEditor().setText(text);
        }
        comboBox.getEditor().positionCaret(caret);
        // An empty result hides the popup instead of showing an empty list.
        if (filtered.isEmpty()) {
            comboBox.hide();
        } else {
            comboBox.show();
        }
    }

    /**
     * The item the combo's text stands for: the selected item if its text is the one shown,
     * otherwise the first item with that text, otherwise null.
     */
    public static CodiceDescrizione getComboBoxValue(ComboBox comboBox) {
        // A non-editable combo has no typed text, so only the selected value counts; the loop
        // below then never matches, because no item's text equals null.
        String text = comboBox.isEditable() ? comboBox.getEditor().getText() : null;
        Object value = comboBox.getValue();
        if (value instanceof CodiceDescrizione && (text == null || value.toString().equals(text))) {
            return (CodiceDescrizione) value;
        }
        for (Object item : comboBox.getItems()) {
            if (item instanceof CodiceDescrizione && item.toString().equals(text)) {
                return (CodiceDescrizione) item;
            }
        }
        return null;
    }
}
