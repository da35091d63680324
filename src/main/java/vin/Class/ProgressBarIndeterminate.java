/*
 * Shows a small undecorated modal dialog with a spinning indicator while a caller-supplied
 * ToIntFunction runs on a background thread, then hands its int result back on the JavaFX thread.
 * exec shows the dialog, starts a placeholder task that drives the indicator, and starts the real
 * task. When that task ends, one handler closes the dialog, stores resultValue and appends it to
 * resultNotificationList, whose listeners are the addTaskEndNotification callbacks. Construct
 * first, register callbacks, then call exec once.
 */
package vin.Class;

import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Gestisce progressive indeterminate via worker thread.
 */
public class ProgressBarIndeterminate<P>  {

    /** Worker animation non deterministico */
    private Task animationWorker;

    /** Worker deterministico */
    private Task<Integer> taskWorker;

    /**
     * A progress of -1 makes the indicator indeterminate, so it spins instead of showing a
     * percentage.
     */
    private final ProgressIndicator progressIndicator = new ProgressIndicator(-1.0f);
    private final Stage dialog = new Stage(StageStyle.UNDECORATED);
    private final Label label = new Label();

    private final Group root = new Group();
    private final Scene scene = new Scene(root, 330, 120, Color.WHITE);
    private final BorderPane mainPane =  new BorderPane();
    private final VBox vbox =  new VBox();

    /**
     * Serves as a trigger: each add fires every listener registered through
     * addTaskEndNotification.
     */
    public ObservableList<Integer> resultNotificationList = FXCollections.observableArrayList();

    //valore di ritorno del processo
    public Integer resultValue;

    /**
     * Metodo di avvio dell'istanza.
     * @param parameter passato alla funzione lambda.
     * @param func ToIntFunction impiegata per eseguire il comando;
     */
    public void exec(P parameter, ToIntFunction func) {
        // The dialog is shown before either thread starts, so the end handler always has an open
        // dialog to close.
        setupDialog();
        setupAnimationThread();
        setupWorkerThread(parameter, func);
    }

    public Integer getResultValue() {
        return resultValue;
    }

    /**
     * Runs the consumer with the task's result on the JavaFX thread once the task ends.
     */
    public void addTaskEndNotification(Consumer<Integer> c) {
        // Register before exec's task can finish; a listener added later misses that result. It
        // reads resultValue, which the handler stores just before the add.
        resultNotificationList.addListener((ListChangeListener<Integer>) change -> c.accept(resultValue));
    }

    public ProgressBarIndeterminate(Window owner, String label) {
        // Modality and owner must be set before the stage is first shown, so they are set here
        // rather than in setupDialog.
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(owner);
        dialog.setResizable(false);
        this.label.setText(label);
    }

    private void setupDialog() {
        root.getChildren().add(mainPane);
        vbox.setSpacing(5);
        vbox.setAlignment(Pos.CENTER);
        vbox.setMinSize(330, 120);
        vbox.getChildren().addAll(label, progressIndicator);
        mainPane.setTop(vbox);
        dialog.setScene(scene);
        dialog.setOnHiding(event -> {
        });
        dialog.show();
    }

    private void setupAnimationThread() {
        animationWorker = new Task() {
                @Override
                protected Object call() throws Exception {
                    return true;
                }
        };
        // The binding overrides this 0: Task progress starts at -1 and this call() never updates
        // it, so the indicator stays indeterminate.
        progressIndicator.setProgress(0);
        progressIndicator.progressProperty().unbind();
        progressIndicator.progressProperty().bind(animationWorker.progressProperty());
        animationWorker.messageProperty().addListener((observable, oldValue, newValue) -> {

                        });
        new Thread(animationWorker).start();
    }

    /**
     * @param param parametro passato all'implementazione della funzione (lambda).
     * @param func funzione da eseguire.
     */
    private void setupWorkerThread(final P param, final ToIntFunction<P> func) {
        taskWorker = new Task<Integer>() {
            @Override
            public Integer call() {
                return func.applyAsInt(param);
            }
        };
        // Runs on the JavaFX thread after both success and failure. On failure get() throws
        // ExecutionException, rethrown as RuntimeException, so resultValue and the list stay
        // unchanged and no callback runs.
        EventHandler<WorkerStateEvent> eh = event -> {
            animationWorker.cancel(true);
            progressIndicator.progressProperty().unbind();
            dialog.close();
            try {
                resultValue = taskWorker.get();
                resultNotificationList.add(resultValue);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        };
        taskWorker.setOnSucceeded(eh);
        taskWorker.setOnFailed(eh);
        new Thread(taskWorker).start();
    }
}
