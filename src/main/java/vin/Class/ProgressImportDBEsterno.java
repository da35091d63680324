/*
 * Runs the import of external tables in its own JavaFX window: start loads the progress layout,
 * starts one background task and blocks in showAndWait until the window closes. The task sends one
 * request, "ImportTabelleEsterne#@", to the server through FXMLDocumentController and reports the
 * outcome only through its message. The listener in start turns each message into an alert and
 * closes the window on success. typeAlert is shared state: the task sets it before updating the
 * message, and the listener reads it to pick the alert type.
 */
package vin.Class;

import java.io.IOException;
import java.util.ArrayList;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import vin.Wbs;
import vin.controller.FXMLDocumentController;

public class ProgressImportDBEsterno extends Application {

    public ObservableList<ColumnDocumentiTestata> lista_documenti_testata;
    public ObservableList<ColumnDocumentiRighe> lista_documenti_righe;
    public ObservableList<ColumnDocumentiVasche> lista_documenti_vasche;
    public ObservableList<ColumnDocumentiLotti> lista_documenti_lotti;
    Task copyWorker;

    Button btn_ok = null;
    /**
     * Stays ERROR when the request call throws, since the catch block only sets the message.
     */
    Alert.AlertType typeAlert = Alert.AlertType.ERROR;

    public static void main(String[] args) {
        launch(args);

    }

    @Override
    public void start(final Stage primaryStage) throws IOException {

        lista_documenti_testata = FXCollections.observableArrayList();
        lista_documenti_righe = FXCollections.observableArrayList();
        lista_documenti_vasche = FXCollections.observableArrayList();
        lista_documenti_lotti = FXCollections.observableArrayList();

        // The layout must define nodes with the ids label_text, label_title and progressbar;
        // lookup returns null for a missing id and the next call on that node throws.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/ProgressImportDBEsterno.fxml"));

        Parent rootLayout = (Parent) loader.load();
        Scene scene = new Scene(rootLayout);

        // Aggiungo l'icona al Title Bar
        primaryStage.setTitle("IMPORT " + Wbs.labelAziendale);
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/registry.png")));

        // Setto la scena
        primaryStage.setScene(scene);
        // Modality must be set before the stage is shown.
        primaryStage.initModality(Modality.APPLICATION_MODAL);
        primaryStage.setResizable(false);

        Label label_text = (Label) scene.lookup("#label_text");
        Label label_title = (Label) scene.lookup("#label_title");
        label_text.setText("Import in corso....");
        label_title.setText("Import");

        final ProgressBar progressBar = (ProgressBar) scene.lookup("#progressbar");

        progressBar.setProgress(0);
        copyWorker = createWorker();

        progressBar.progressProperty().unbind();
        // The task never calls updateProgress, so the bar keeps the task's initial progress of -1
        // and shows as indeterminate.
        progressBar.progressProperty().bind(copyWorker.progressProperty());

        copyWorker.messageProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observable,
                    String oldValue, final String newValue) {
                // This runs on every message, success included; typeAlert turns the popup into an
                // information alert for success. It is shown before the window closes: an alert
                // opened after the close would wait, unpainted, on the closing window.
                FXMLDocumentController.util.alertWindow(typeAlert, "ERRORE", "", newValue);

                // Must match the success text set in the task exactly; any other message,
                // including error or exception text, leaves the window open for the user to close.
                if (newValue.equals("Import completato con successo")) {
                    copyWorker.cancel(true);
                    progressBar.progressProperty().unbind();
                    progressBar.setProgress(0);
                    primaryStage.close();

                }

            }
        });

        new Thread(copyWorker).start();

        primaryStage.setScene(scene);
        // Blocks until the window closes; the worker is already running, and its messages reach
        // the listener on the JavaFX thread while this waits.
        primaryStage.showAndWait();
    }

    public Task createWorker() {

        return new Task() {
            @Override
            protected Object call() throws Exception {

                try {
                    new ArrayList();
                    new ArrayList();
                    new ArrayList();
                    new ArrayList();

                    String str = "";
                    String[][] tipo_ins = null;
                    String[][] valore = null;

                    String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                            FXMLDocumentController.GLOBAL_PORT, "ImportTabelleEsterne#@");

                    // A reply with "#OK" anywhere in it counts as success; any other reply becomes
                    // the error message shown as it is.
                    if (data_select.contains("#OK")) {
                        
                        typeAlert = Alert.AlertType.INFORMATION;
                        updateMessage("Import completato con successo");
                    } else {
                        typeAlert = Alert.AlertType.ERROR;
                        updateMessage(data_select);
                    }

                } catch (Exception e) {
                    updateMessage(e.toString());

                }
                // Returns true on every path, so the task itself always succeeds and failure is
                // carried only by the message.
                return true;
            }
        };

    }

}
