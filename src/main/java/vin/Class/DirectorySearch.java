/*
 * Wraps a DirectoryChooser: start shows the dialog over the given stage and keeps the chosen
 * folder's absolute path.
 */
package vin.Class;

import java.io.File;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**
 * Lets the user pick a folder; getPath() gives the chosen folder ("" if none was chosen).
 */
public class DirectorySearch {

    private String path = "";

    public void start(Stage stage) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Seleziona cartella");
        File dir = chooser.showDialog(stage);
        // A cancelled dialog returns null, which leaves any earlier path in place.
        if (dir != null) {
            path = dir.getAbsolutePath();
        }
    }

    public String getPath() {
        return path;
    }
}
