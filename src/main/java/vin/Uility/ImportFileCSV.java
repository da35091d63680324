/*
 * Lets the user pick a spreadsheet file through a JavaFX file chooser and exposes a nested
 * integer-keyed map. getFile builds a fresh chooser, applies the static configuration to it, and
 * shows it as an open dialog. getMapCSV hands out the map field itself. The class extends
 * Application, but its start method throws instead of building a window.
 */
package vin.Uility;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import vin.Comunicator.Sk1SrvCommunicator;
import vin.controller.ToastFXMessages;

public class ImportFileCSV extends Application {


    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    
    
    static ToastFXMessages toast = new ToastFXMessages();
    /**
     * Runs on every construction; Desktop.getDesktop throws where the platform has no desktop
     * support, so creating this object fails there too.
     */
    private Desktop desktop = Desktop.getDesktop();
    private String cvsSplitBy = "";

  
    List<String> tipoSQL = new ArrayList();
    List<String> strSQL = new ArrayList();
    List<Integer> lenghtBidimensionalArray = new ArrayList();
    List<Boolean> lastID = new ArrayList();
    String str = "";
    String data_select = "";
    String[][] tipo_ins = null;
    String[][] valore = null;
    List<Boolean> last_ID = new ArrayList();
    Map<Integer, Map<Integer, String>> outerMap = new HashMap<Integer, Map<Integer, String>>();
        Map<Integer, String> innerMap = new HashMap<Integer, String>();
    Utility util;

    
    ProgressBar progressBar = new ProgressBar(0);
    Task copyWorker;
    Stage stageProgress = new Stage();
    final Label label = new Label("Files Transfer:");
    Button btn_ok = null;

    /**
     * Callers must handle the IOException this constructor declares.
     */
    public ImportFileCSV() throws IOException {
        util = new Utility();
    }

    public File getFile() {
        Stage stage = new Stage();
        FileChooser fileChooser = new FileChooser();
        this.configureFileChooser(fileChooser);
        // Blocks until the dialog closes and returns null when the user cancels, so callers must
        // check the result before using it.
        File file = fileChooser.showOpenDialog(stage);
        return file;
    }

    /**
     * Returns the field itself rather than a copy, so callers share it with this object.
     */
    public Map getMapCSV() {
        return outerMap;
    }

    private static void configureFileChooser(
            final FileChooser fileChooser) {
        fileChooser.setTitle("Seleziona xls");
        // Opens in the directory named by the user.home system property.
        fileChooser.setInitialDirectory(
                new File(System.getProperty("user.home"))
        );
        // The pattern admits only the .xls extension; the description text does not change which
        // files match.
        FileChooser.ExtensionFilter extFilter
                = new FileChooser.ExtensionFilter("XLSX files (*.xls)", "*.xls");
        fileChooser.getExtensionFilters().add(extFilter);
    }

    @Override
    public void start(Stage stage) throws Exception {
        // Any attempt to launch this class as a JavaFX application ends here.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
