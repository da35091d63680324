/*
 * Converts between a ComboBox of CodiceDescrizione and the description of its selected item; the
 * reverse lookup scans the list given to the constructor.
 */
package vin.Class;

import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;


public class MyObjectStringConverter extends StringConverter<ComboBox<CodiceDescrizione>> {
    // All possible ComboBoxes, searched by fromString
    private List<ComboBox<CodiceDescrizione>> myObjList;
    public MyObjectStringConverter(List<ComboBox<CodiceDescrizione>> items)
    {
        myObjList = items;
    }
    @Override
    public String toString(ComboBox<CodiceDescrizione> myObj)
    {
        if ( myObj != null )
        {
            // A non-null ComboBox must have a selection, since a null selected item makes
            // getDescrizione throw.
            return myObj.getSelectionModel().getSelectedItem().getDescrizione();
        }
        return null;
    }
    @Override
    public ComboBox<CodiceDescrizione> fromString(String item)
    {
        // Returns the first ComboBox whose selected description equals the text exactly, or null
        // when none does; every combo scanned must have a selection.
        for ( ComboBox<CodiceDescrizione> myObj : myObjList)
        {
            if (myObj.getSelectionModel().getSelectedItem().getDescrizione().equals(item))
            {
                return myObj;
            }
        }
       
        return null;
    }    
 
 
}
