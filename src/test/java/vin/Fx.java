package vin;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONArray;

import com.sun.javafx.application.ParametersImpl;

import vin.controller.FXMLDocumentController;
import vin.controller.NavigatorICQRFController;

/**
 * Drives the program in the tests the way a user does: starts it through {@link Wbs} with its launch
 * arguments against the stand-in server, opens screens from the navigator's menus, runs handlers on
 * the JavaFX thread and answers the dialogs they open, and reads rows back through the server.
 */
public final class Fx {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = Integer.getInteger("stub.port", 1175);
    public static final String AZIENDA = "DEMO", ICQRF = "IC001", UTENTE = "operatore";

    /** Texts of the dialogs answered since the last {@link #run}. */
    public static final List<String> messages = new ArrayList<>();

    static {
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    private Fx() {
    }

    /** Runs action on the JavaFX thread, answering in turn each window or in-scene dialog it opens. */
    public static <T> T call(Callable<T> action, Consumer<Node>... answers) {
        messages.clear();
        Set<Object> before = new HashSet<>(fx(Fx::dialogs));
        CompletableFuture<T> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                done.complete(action.call());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        int next = 0;
        long end = System.currentTimeMillis() + 60_000;
        while (!done.isDone() || next < answers.length && System.currentTimeMillis() < end) {
            List<Object> open = fx(Fx::dialogs);
            open.removeAll(before);
            if (!open.isEmpty()) {
                Object dialog = open.get(0);
                before.add(dialog);
                Node root = dialog instanceof Window ? ((Window) dialog).getScene().getRoot() : (Node) dialog;
                if (next >= answers.length) {
                    fx(() -> {
                        close(root);
                        return null;
                    });
                    fail("dialog not expected: " + text(root));
                }
                Consumer<Node> answer = answers[next++];
                fx(() -> {
                    messages.add(text(root));
                    answer.accept(root);
                    return null;
                });
            } else if (System.currentTimeMillis() > end) {
                fail("still running after 60 s, open dialogs answered: " + messages);
            }
            pause(100);
        }
        try {
            return done.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }

    /** As {@link #call} for an action with no result. */
    public static void run(Runnable action, Consumer<Node>... answers) {
        call(() -> {
            action.run();
            return null;
        }, answers);
    }

    /** Runs a piece of work on the JavaFX thread and waits for it (no dialogs expected). */
    public static <T> T fx(Callable<T> work) {
        if (Platform.isFxApplicationThread()) {
            try {
                return work.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(work.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        try {
            return f.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }

    // ---------------------------------------------------------------- answers

    /** Presses the dialog's OK (or only) button. */
    public static Consumer<Node> ok() {
        return root -> press(root, true);
    }

    /** Presses the dialog's cancel button, or closes its window. */
    public static Consumer<Node> cancel() {
        return root -> press(root, false);
    }

    /** Types text in the dialog's text field, then presses OK (e.g. "PROCEDI"). */
    public static Consumer<Node> type(String text) {
        return root -> {
            ((TextField) root.lookup(".text-field")).setText(text);
            press(root, true);
        };
    }

    /**
     * Waits for the search dialog's table to show a row with a cell equal to value, then picks it with a
     * double click, as the user does.
     */
    public static Consumer<Node> pick(String value) {
        return root -> {
            TableView<?> table = (TableView<?>) root.lookup(".table-view");
            long end = System.currentTimeMillis() + 20_000;
            int row = -1;
            while (row < 0 && System.currentTimeMillis() < end) {
                for (int i = 0; i < table.getItems().size() && row < 0; i++) {
                    if (values(table.getItems().get(i)).contains(value)) {
                        row = i;
                    }
                }
                if (row < 0) {
                    spin(100);
                }
            }
            if (row < 0) {
                close(root);
                throw new AssertionError("no row " + value + " in " + table.getItems().size() + " rows");
            }
            table.getSelectionModel().clearAndSelect(row);
            Event.fireEvent(table, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            if (root.getScene() != null && root.getScene().getWindow().isShowing()) {
                ((Stage) root.getScene().getWindow()).close();
            }
        };
    }

    /**
     * Double-clicks the search dialog's table with no row selected (its header, an empty list), which picks
     * nothing and leaves the dialog open, then answers it with then.
     */
    public static Consumer<Node> unselected(Consumer<Node> then) {
        return root -> {
            TableView<?> table = (TableView<?>) root.lookup(".table-view");
            table.getSelectionModel().clearSelection();
            Event.fireEvent(table, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            assertTrue(root.getScene().getWindow().isShowing(), "dialog closed on a double click with no row selected");
            then.accept(root);
        };
    }

    /** Runs other code against the dialog's root (e.g. fill a form), then nothing else. */
    public static Consumer<Node> with(Consumer<Node> code) {
        return code;
    }

    // ---------------------------------------------------------------- the program

    /** The program's main window controller of the last {@link #start}. */
    public static FXMLDocumentController main;
    static Stage stage;

    /**
     * Starts the program as its users do: Wbs with the nine launch arguments, on the seed's company and
     * registry, against the stand-in server. Any window of an earlier start is closed first.
     */
    public static FXMLDocumentController start(String mode, String arg8, Consumer<Node>... answers) {
        stop();
        String[] args = {AZIENDA, "1", ICQRF, "#@", HOST, String.valueOf(PORT), "1", mode, arg8};
        Wbs wbs = new Wbs();
        ParametersImpl.registerParameters(wbs, new ParametersImpl(args));
        run(() -> {
            try {
                stage = new Stage();
                wbs.start(stage);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, answers);
        main = wbs.controller;
        return main;
    }

    /**
     * Closes the program's window the way its close button does. The program's JVM would end here: the
     * navigator's static map of open tabs is emptied, as a new start finds it.
     */
    public static void stop() {
        if (main != null) {
            fx(() -> {
                main.closeProgram();
                return null;
            });
            main = null;
        }
        // the screens the closed program had open die with it (its process ends when its window closes)
        vin.controller.NavigatorICQRFController.openTabs.clear();
    }

    /** Starts an ordinary user's session (mode MX) and selects the company and ICQRF tabs. */
    public static NavigatorICQRFController workspace() {
        start("MX", "#@" + UTENTE);
        return fx(() -> {
            TabPane top = field(main, "tabs_navigator");
            Tab company = top.getTabs().stream().filter(t -> (AZIENDA + "-1").equals(t.getId())).findFirst().get();
            top.getSelectionModel().select(company);
            TabPane icqrf = (TabPane) ((Parent) company.getContent()).getChildrenUnmodifiable().stream()
                    .filter(n -> n instanceof TabPane).findFirst().get();
            Tab tab = icqrf.getTabs().stream().filter(t -> t.getId() != null && t.getId().startsWith(ICQRF)).findFirst().get();
            icqrf.getSelectionModel().select(tab);
            navigator = ((javafx.fxml.FXMLLoader) field(field(main, "tabNavigatorController"), "fXMLLoader")).getController();
            return navigator;
        });
    }

    static NavigatorICQRFController navigator;

    /**
     * Hovers the navigator's menu button (e.g. btn_operazioni, btn_stampe, btn_anagrafiche) and clicks its
     * entry with that id; returns the controller of the screen it opened.
     */
    public static <T> T menu(String menuButton, String entry, Consumer<Node>... answers) {
        Node button = fx(() -> field(navigator, menuButton));
        fx(() -> {
            Event.fireEvent(button, mouse(MouseEvent.MOUSE_ENTERED));
            button.getScene().getRoot().applyCss(); // the entries sit in a ScrollPane: its skin brings them into the scene
            return null;
        });
        // the fly-out's entries join the scene when its scroll pane gets its skin, on a later pulse
        Node item = null;
        for (int i = 0; i < 50 && item == null; i++) {
            pause(i == 0 ? 0 : 100);
            item = fx(() -> button.getScene().lookup("#" + entry));
        }
        assertTrue(item != null, "no menu entry " + entry);
        Node entryNode = item;
        run(() -> Event.fireEvent(entryNode, mouse(MouseEvent.MOUSE_CLICKED)), answers);
        return fx(() -> ((javafx.fxml.FXMLLoader) field(navigator, "fXMLLoader")).getController());
    }

    /** Calls a controller's method by name (an @FXML handler gets a null event). */
    public static Object call(Object controller, String method, Object... args) {
        for (Class<?> c = controller.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && (m.getParameterCount() == args.length
                        || args.length == 0 && m.getParameterCount() == 1)) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(controller, m.getParameterCount() == args.length ? args : new Object[] {null});
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw new AssertionError(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    /** Reads a field of a controller (e.g. an @FXML node). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Rows of a SELECT, run through the stand-in server as the program runs its own. */
    public static JSONArray sql(String select) {
        try {
            List<String> strSQL = new ArrayList<>(Arrays.asList(select));
            List<String> tipoSQL = new ArrayList<>(Arrays.asList("select"));
            List<Boolean> lastID = new ArrayList<>(Arrays.asList(false));
            String json = new vin.Uility.Utility().makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            String reply = new vin.Comunicator.Sk1SrvCommunicator().ServerEsecuteRequest(HOST, PORT, "dbInteraction#@" + json);
            assertTrue(!reply.contains("#ERR"), reply);
            return new JSONArray(reply);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs INSERT/UPDATE/DELETE statements (e.g. a test's own rows) in one transaction through the server. */
    public static void exec(String... statements) {
        try {
            List<String> strSQL = new ArrayList<>(Arrays.asList(statements));
            List<String> tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            for (String st : statements) {
                tipoSQL.add("insert");
                lastID.add(false);
            }
            String json = new vin.Uility.Utility().makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
            String reply = server("dbInteraction#@" + json);
            assertTrue(!reply.contains("#ERR"), reply);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sends one request line to the stand-in server, as the program's own commands do. */
    public static String server(String request) {
        return new vin.Comunicator.Sk1SrvCommunicator().ServerEsecuteRequest(HOST, PORT, request);
    }

    /** Heading texts of the in-scene (JFoenix) dialogs the main window shows. */
    public static List<String> mainDialogs() {
        return fx(() -> {
            List<String> out = new ArrayList<>();
            for (Node n : ((Parent) field(main, "stack")).getChildrenUnmodifiable()) {
                if (n instanceof JFXDialog) {
                    out.add(text(n));
                }
            }
            return out;
        });
    }

    /** Texts of the toast messages (ToastFXMessages popups) showing now. */
    public static String toasts() {
        return fx(() -> {
            StringBuilder sb = new StringBuilder();
            for (Window w : Window.getWindows()) {
                if (w instanceof javafx.stage.Popup && w.isShowing()) {
                    ((javafx.stage.Popup) w).getContent().forEach(n -> sb.append(text(n)));
                }
            }
            return sb.toString();
        });
    }

    /** The ERP stand-in's database: the client's own with "_mx" after it (the stand-in's setting mx.db). */
    public static String mx() {
        return sql("SELECT CONCAT(DATABASE(),'_mx') AS d").getJSONObject(0).getString("d");
    }

    /** What the program handed to the desktop (browser, file viewer) while {@link #desktopStandIn} stands in. */
    public static final List<Object> desktop = java.util.Collections.synchronizedList(new ArrayList<>());

    /**
     * Puts a stand-in for the desktop's browser and file viewer behind java.awt.Desktop (this machine has
     * none): it records what the program hands over. Like the platform's own under GTK, which never returns
     * there, it refuses a call on the JavaFX thread. Returns the platform's own peer, for {@link #desktopPeer}.
     */
    public static Object desktopStandIn() {
        return desktopPeer(java.lang.reflect.Proxy.newProxyInstance(Fx.class.getClassLoader(),
                new Class<?>[] {forName("java.awt.peer.DesktopPeer")}, (p, m, args) -> {
                    if (m.getName().equals("isSupported")) {
                        return true;
                    }
                    if (Platform.isFxApplicationThread()) {
                        throw new AssertionError("java.awt.Desktop." + m.getName() + " on the JavaFX thread: under GTK it never returns");
                    }
                    desktop.add(args[0]);
                    return null;
                }));
    }

    /** Waits (20 s at most) until the program has handed count things to the desktop: it does so on threads of its own. */
    public static List<Object> handedToDesktop(int count) {
        for (int i = 0; i < 200 && desktop.size() < count; i++) {
            pause(100);
        }
        return new ArrayList<>(desktop);
    }

    /** Sets java.awt.Desktop's platform peer and returns the one it had. */
    public static Object desktopPeer(Object peer) {
        try {
            Field f = java.awt.Desktop.class.getDeclaredField("peer");
            f.setAccessible(true);
            java.awt.Desktop d = java.awt.Desktop.getDesktop();
            Object old = f.get(d);
            f.set(d, peer);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Class<?> forName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Showing dialog windows and in-scene JFoenix dialogs. */
    static List<Object> dialogs() {
        List<Object> out = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w != stage && w instanceof Stage && w.getScene() != null
                    && ((Stage) w).getModality() != javafx.stage.Modality.NONE) {
                out.add(w);
            }
            if (w.isShowing() && w.getScene() != null) {
                for (Node n : w.getScene().getRoot().lookupAll(".jfx-dialog")) {
                    if (n.isVisible() && n.getParent() != null) {
                        out.add(n);
                    }
                }
            }
        }
        return out;
    }

    static void press(Node root, boolean ok) {
        if (root instanceof DialogPane) {
            DialogPane pane = (DialogPane) root;
            for (ButtonType bt : pane.getButtonTypes()) {
                ButtonData d = bt.getButtonData();
                if (ok ? d == ButtonData.OK_DONE || d == ButtonData.YES || pane.getButtonTypes().size() == 1
                        : d.isCancelButton() || d == ButtonData.NO) {
                    ((Button) pane.lookupButton(bt)).fire();
                    return;
                }
            }
        }
        for (Node b : root.lookupAll(".button")) {
            String t = ((Labeled) b).getText();
            if (ok ? "OK".equalsIgnoreCase(t) : "ANNULLA".equalsIgnoreCase(t) || "Cancel".equalsIgnoreCase(t)) {
                ((Button) b).fire();
                return;
            }
        }
        close(root);
    }

    static void close(Node root) {
        if (root instanceof JFXDialog) {
            ((JFXDialog) root).close();
        } else if (root.getScene() != null) {
            ((Stage) root.getScene().getWindow()).close();
        }
    }

    /** Every text the node shows (labels, texts, dialog headers), joined by new lines. */
    public static String text(Node root) {
        StringBuilder sb = new StringBuilder();
        if (root instanceof DialogPane) {
            DialogPane p = (DialogPane) root;
            sb.append(p.getHeaderText() == null ? "" : p.getHeaderText()).append('\n')
                    .append(p.getContentText() == null ? "" : p.getContentText()).append('\n');
        }
        if (root instanceof JFXDialog && ((JFXDialog) root).getContent() instanceof JFXDialogLayout) {
            root = ((JFXDialog) root).getContent();
        }
        for (Node n : root.lookupAll("*")) {
            if (n instanceof Text && !(n.getParent() instanceof Labeled)) {
                sb.append(((Text) n).getText()).append('\n');
            } else if (n instanceof Labeled && !(n instanceof Button)) {
                sb.append(((Labeled) n).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    /** The string values of a row's getters. */
    static List<String> values(Object row) {
        List<String> out = new ArrayList<>();
        for (Method m : row.getClass().getMethods()) {
            if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class) {
                try {
                    Object v = m.invoke(row);
                    // some row models hand out their properties
                    out.add(String.valueOf(v instanceof javafx.beans.value.ObservableValue ? ((javafx.beans.value.ObservableValue<?>) v).getValue() : v));
                } catch (Exception e) {
                    // not a value
                }
            }
        }
        return out;
    }

    static MouseEvent mouse(javafx.event.EventType<MouseEvent> type) {
        return new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false,
                false, true, false, false, null);
    }

    /** Lets the JavaFX thread run pending work while an answer waits on it (e.g. a search's query). */
    static void spin(long ms) {
        Object key = new Object();
        javafx.animation.PauseTransition p = new javafx.animation.PauseTransition(javafx.util.Duration.millis(ms));
        p.setOnFinished(e -> Platform.exitNestedEventLoop(key, null));
        p.play();
        Platform.enterNestedEventLoop(key);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
