/*
 * Shows a styled popup with a title and a message over the focused window, or the first open
 * window, holds it for three seconds and then fades it out over one second before hiding it.
 * startToast always does its work on the JavaFX application thread. place shows and positions the
 * popup. It is called once at the start and again whenever a child stage closes during the toast,
 * so the popup moves to that stage's owner. The WINDOW_HIDDEN handlers added to child stages stay
 * registered only until the animation ends.
 */
package vin.controller;

import java.util.List;
import java.util.stream.Collectors;
import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * Shows a short message (kind ERRORE, SUCCESSO or INFORMAZIONE) at the bottom of the focused window;
 * it fades out by itself. A dialog that closes meanwhile hands it to the window it leaves.
 */
public class ToastFXMessages {

    public void startToast(String msg, String title, String kind) {
        // Scene-graph and Popup calls must run on the FX application thread, so a call from any
        // other thread is queued with the same arguments and returns at once without waiting for
        // the toast.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> startToast(msg, title, kind));
            return;
        }
        // With no focused window the first entry of Window.getWindows() is used, and with no
        // windows at all the toast is dropped without any error.
        Window owner = Window.getWindows().stream().filter(Window::isFocused).findFirst()
                .orElse(Window.getWindows().isEmpty() ? null : Window.getWindows().get(0));
        if (owner == null) {
            return;
        }
        // equals is called on the constants, so a null kind or any unknown kind safely gets the
        // third background color.
        String color = "ERRORE".equals(kind) ? "#c0392b" : "SUCCESSO".equals(kind) ? "#27ae60" : "#2980b9";
        Label lblTitle = new Label(title);
        lblTitle.setStyle("-fx-font-weight: bold; -fx-text-fill: white;");
        Label lblMsg = new Label(msg);
        lblMsg.setStyle("-fx-text-fill: white;");
        lblMsg.setWrapText(true);
        lblMsg.setMaxWidth(400);
        VBox box = new VBox(4, lblTitle, lblMsg);
        box.setStyle("-fx-background-color: " + color + "; -fx-padding: 10; -fx-background-radius: 6;");
        Popup popup = new Popup();
        popup.getContent().add(box);
        place(popup, owner, box);
        FadeTransition fade = new FadeTransition(Duration.seconds(1), box);
        fade.setToValue(0);
        SequentialTransition show = new SequentialTransition(new PauseTransition(Duration.seconds(3)), fade);
        // a dialog that closes (e.g. a progress window) takes its popups with it and brings its owner to the
        // front, over the toast: while it shows, the toast is shown again on that owner
        EventHandler<WindowEvent> moved = e -> {
            popup.hide();
            // Only stages with a non-null owner were collected below, so place always receives a
            // window here.
            place(popup, ((Stage) e.getSource()).getOwner(), box);
        };
        // Only child stages open at this moment are watched; a dialog opened after the toast
        // starts is not. The list is kept so the same handler instance can be removed later.
        List<Window> dialogs = Window.getWindows().stream()
                .filter(w -> w instanceof Stage && ((Stage) w).getOwner() != null).collect(Collectors.toList());
        dialogs.forEach(w -> w.addEventHandler(WindowEvent.WINDOW_HIDDEN, moved));
        // Unregistering from the same dialogs means a dialog closing after the toast has ended
        // cannot show it again.
        show.setOnFinished(e -> {
            popup.hide();
            dialogs.forEach(w -> w.removeEventHandler(WindowEvent.WINDOW_HIDDEN, moved));
        });
        show.play();
    }

    /**
     * Showing first gives box its layout size, which the position needs. The popup is centred on
     * owner and sits 40 pixels above its bottom edge: an owner at x 100 and width 800 with a box
     * 200 wide gives x = 100 + 300 = 400.
     */
    private void place(Popup popup, Window owner, VBox box) {
        popup.show(owner);
        popup.setX(owner.getX() + (owner.getWidth() - box.getWidth()) / 2);
        popup.setY(owner.getY() + owner.getHeight() - box.getHeight() - 40);
    }
}
