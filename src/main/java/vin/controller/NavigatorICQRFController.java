/*
 * Drives a side navigation bar for a JavaFX client. Hovering a menu button builds a scrollable
 * list of entries in box_vis, with a nested list in box_vis2 for the Tabelle entry, and clicking
 * an entry loads an FXML view from /vin/view into a closable tab of the tabs pane. The static
 * openTabs map keys each open tab by a context string from four FXMLDocumentController globals
 * plus the view file name, so a repeat click selects the open tab instead of loading it again.
 * Server replies from FXMLDocumentController.sk1Comm decide whether btn_conferimenti shows, fill
 * the operations list and give the address used by btn_mexal.
 */
package vin.controller;

import com.jfoenix.controls.JFXButton;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableCodiceDescrizione;
import vin.Wbs;

public class NavigatorICQRFController implements Initializable {

    /**
     * Used only by menuInfo, as the pane that util.alertWindow receives for the information alert.
     */
    @FXML
    private StackPane stacck;
    /**
     * The top-level buttons are matched by id in the click switch inside initialize. FXMLLoader
     * copies fx:id into the node id when the FXML sets no id, so the case labels such as btn_mexal
     * must keep matching the fx:id names, or the click does nothing.
     */
    @FXML
    private Button btn_operazioni;
    @FXML
    private Button btn_conferimenti;
    @FXML
    private Button btn_stampe;
    @FXML
    private Button btn_filesian;
    @FXML
    private Button btn_manuale;
    @FXML
    private Button btn_supremo;
    @FXML
    private Button btn_anagrafiche;
    @FXML
    private Button btn_filevasche;
    @FXML
    private Button btn_drwebTest;
    @FXML
    private Button btn_mipaaf;
    @FXML
    private Button btn_drwebReale;
    @FXML
    private Button btn_info;
    WebView webView2 = new WebView();
    /**
     * porta and ip are filled by the btn_mexal click from gen_ini rows and persist between clicks.
     * Both start empty; a later query that fails or returns no rows leaves the value from the last
     * successful one in place.
     */
    String porta = "";
    String ip = "";
    @FXML
    private Button btn_mexal;
    /**
     * Host of the first-level dropdown. Each menu hover clears it before adding one new
     * ScrollPane, so after any handler finishes it holds at most one dropdown.
     */
    @FXML
    private AnchorPane box_vis;
    /**
     * Host of the nested dropdown, filled only when the pointer enters the Tabelle entry of the
     * conferimenti menu.
     */
    @FXML
    private AnchorPane box_vis2;
    /**
     * Every view opened from the menus or the tab buttons lands in this pane; initialize tags it
     * with the context key as both id and user data.
     */
    @FXML
    public TabPane tabs;
    /**
     * Static, so one map is shared by every instance of this controller. A key is the context
     * string, a view prefix, the code and .fxml: context 01A9 with operation code CS gives
     * 01A9TabCS.fxml. The context part keeps tabs opened under different global values apart.
     * Entries are written only after the tab is added and removed by the tab's onClosed handler,
     * so a hit means the tab is still present and can be selected.
     */
    public static Map<String, Tab> openTabs = new HashMap<>();
    /**
     * Each view load replaces this with a new loader pointed at that view's resource; the instance
     * created here is never loaded.
     */
    private FXMLLoader fXMLLoader = new FXMLLoader();

    /**
     * Sends db_release through sk1Comm and shows the reply beside Wbs.VERSION in an INFORMATION
     * alert titled WBSClient. The reply text is shown unchecked, so an error reply appears as the
     * DB version.
     */
    @FXML
    private void menuInfo(ActionEvent event) throws IOException {
        String versionedb = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "db_release");

        FXMLDocumentController.util.alertWindow(stacck, "Versione Programma: " + Wbs.VERSION + "\n" + "Versione DB: " + versionedb + "\n", "WBSClient", "INFORMATION");

    }
    String urlBrowser = "";

    /**
     * Runs once after injection. All wiring sits inside one try block, so an exception at any
     * step, the first server request included, is logged and every later step is skipped, leaving
     * the remaining buttons without handlers and tooltips. The order is therefore: module check,
     * hiding the dropdown hosts, context tag, the five menu hovers, the shared handlers for the
     * other buttons, tooltips.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            // The request is checkModuloConferimenti#@ followed by GLOBAL_ICQRF. Only the exact
            // reply true shows btn_conferimenti; any other text, including an error reply, hides
            // it.
            String rex = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "checkModuloConferimenti#@" + FXMLDocumentController.GLOBAL_ICQRF);
            if (rex.equals("true")) {
                btn_conferimenti.setVisible(true);
                btn_conferimenti.setManaged(true);
            } else {
                btn_conferimenti.setVisible(false);
                // setManaged follows setVisible so the hidden button also gives up its layout slot
                // instead of leaving an empty gap in the bar.
                btn_conferimenti.setManaged(false);
            }
            // Both hosts start hidden and are revealed only by hover handlers below.
            box_vis.setVisible(false);
            box_vis2.setVisible(false);
            // Plain concatenation of the four globals with no separator. The click handlers
            // rebuild their own copy at click time instead of capturing this one, so their keys
            // follow the globals as they are when the click happens.
            String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;

            tabs.setId(chiave);
            tabs.setUserData(chiave);

//BOTTONE OPERAZIONI
            btn_operazioni.setOnMouseEntered(new EventHandler<MouseEvent>() {
                // Hovering btn_operazioni rebuilds the operations dropdown from scratch on every
                // entry: getNameOperazioni queries the server, one JFXButton is made per row, and
                // they go into a fresh VBox inside a fresh ScrollPane in box_vis. The button
                // itself has no exit handler; the dropdown closes when the pointer leaves the
                // ScrollPane, when a listed entry is clicked, or when another top-level button is
                // entered.
                @Override
                public void handle(MouseEvent t) {
                    try {
                        ((Node) t.getSource()).setCursor(Cursor.HAND);
                        // Clearing both hosts first discards the previous dropdown, with its
                        // handlers, before this one is attached.
                        box_vis.getChildren().clear();
                        box_vis2.getChildren().clear();
                        // The hovered button turns black and only its four menu siblings are reset
                        // to transparent; the other buttons' highlights are reset by the
                        // dropdown's exit handler or by their own hover handlers.
                        btn_operazioni.setStyle("-fx-background-color: black;-fx-border-color:transparent transparent transparent transparent;");
                        String style = "-fx-background-color: transparent;-fx-border-color:transparent transparent transparent transparent;";
                        btn_stampe.setStyle(style);
                        btn_anagrafiche.setStyle(style);
                        btn_manuale.setStyle(style);
                        btn_conferimenti.setStyle(style);
                        VBox vb = new VBox();
                        AnchorPane.setLeftAnchor(vb, 0.0);
                        AnchorPane.setTopAnchor(vb, 0.0);
                        AnchorPane.setBottomAnchor(vb, 0.0);
                        AnchorPane.setRightAnchor(vb, 0.0);
                        ScrollPane bar = new ScrollPane();
                        // Insets run top, right, bottom, left, so the 65 is extra space below the
                        // last entry while the other sides get 5.
                        bar.setPadding(new Insets(5, 5, 65, 5));
                        // The query runs on the JavaFX thread each time the pointer enters, so the
                        // hover waits for the reply. A reply containing #ERR: gives an empty list
                        // and the dropdown opens with no entries.
                        List<ColumnTableCodiceDescrizione> nomeOper = getNameOperazioni();
                        for (ColumnTableCodiceDescrizione columnTableCodiceDescrizione : nomeOper) {

                            // The text is the label built by getNameOperazioni, code then
                            // description; the id carries the trimmed code alone, which the click
                            // below turns into a view name.
                            JFXButton btn = new JFXButton(columnTableCodiceDescrizione.getColumn_descrizione());
                            btn.getStyleClass().add("btn-nav");
                            AnchorPane.setLeftAnchor(btn, 0.0);
                            AnchorPane.setTopAnchor(btn, 0.0);
                            AnchorPane.setBottomAnchor(btn, 0.0);
                            AnchorPane.setRightAnchor(btn, 0.0);
                            btn.setId(columnTableCodiceDescrizione.getColumn_codice());

                            // Entries only switch to the hand cursor on hover; their look comes
                            // from the btn-nav style class.
                            btn.setOnMouseEntered(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent t) {
                                    ((Node) t.getSource()).setCursor(Cursor.HAND);
                                }
                            });

                            // A click looks up or loads Tab plus the code plus .fxml. With id CS
                            // the key is the context string plus TabCS.fxml and the resource
                            // /vin/view/TabCS.fxml. A hit selects the open tab; a miss loads the
                            // view into a new closable tab titled with the bare code, adds and
                            // selects it, then registers it. Either way both dropdowns are hidden
                            // afterwards.
                            btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {

                                    String oper = btn.getId().trim();
                                    // Rebuilt here rather than captured from initialize, so the
                                    // key matches the globals at click time.
                                    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
                                    if (openTabs.containsKey(chiave + "Tab" + oper + ".fxml")) {
                                        tabs.getSelectionModel().select(openTabs.get(chiave + "Tab" + oper + ".fxml"));
                                    } else {

                                        try {
                                            // getResource returns null when no view file matches
                                            // the code, and FXMLLoader.load then throws
                                            // IllegalStateException; the catch below prints it,
                                            // and no tab is added or registered.
                                            fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/Tab" + oper + ".fxml"));
                                            final Parent root = fXMLLoader.load();
                                            Tab tab = new Tab(oper);
                                            tab.setClosable(true);
                                            tab.setContent(root);

                                            // Dropping the key when the user closes the tab lets
                                            // the next click load a fresh one; otherwise the map
                                            // would keep a tab no longer in the pane and the click
                                            // would select nothing visible.
                                            tab.setOnClosed(new EventHandler<Event>() {
                                                @Override
                                                public void handle(Event t) {
                                                    openTabs.remove(chiave + "Tab" + oper + ".fxml");
                                                }
                                            });

                                            tabs.getTabs().add(tab);
                                            tabs.getSelectionModel().select(tab);
                                            // The key is written last, after the load and add
                                            // succeeded, so a failed load leaves no entry behind.
                                            openTabs.put(chiave + "Tab" + oper + ".fxml", tab);
                                        } catch (Exception ex) {
                                            System.out.println(ex.toString());
                                        }
                                    }
                                    // The choice closes the dropdown by hiding and unmanaging both
                                    // hosts; their children stay until the next hover clears them.
                                    box_vis.setVisible(false);
                                    box_vis.setManaged(false);
                                    box_vis2.setVisible(false);
                                    box_vis2.setManaged(false);

                                }
                            });
                            vb.getChildren().add(btn);
                        }

                        // runLater defers the layout request until this handler returns, by which
                        // point bar has been given its content and attached to box_vis below.
                        Platform.runLater(() -> {
                            bar.requestLayout();
                        });
                        // Scrollbars appear only when the entries overflow the viewport;
                        // fitToWidth and fitToHeight stretch vb to the viewport when the entries
                        // take less room.
                        bar.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                        bar.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                        bar.setFitToWidth(true);
                        bar.setFitToHeight(true);
                        // box_vis is an AnchorPane, so zero anchors on all four sides make bar
                        // fill it.
                        AnchorPane.setLeftAnchor(bar, 0.0);
                        AnchorPane.setTopAnchor(bar, 0.0);
                        AnchorPane.setBottomAnchor(bar, 0.0);
                        AnchorPane.setRightAnchor(bar, 0.0);
                        vb.setStyle("-fx-background-color:black;");
                        bar.setStyle("-fx-background-color:black;");
                        bar.setContent(vb);

                        // Leaving the dropdown area closes it: the listed top-level buttons lose
                        // their highlight and both hosts are cleared, hidden and unmanaged. Moving
                        // from btn_operazioni into the dropdown does not close it, because only
                        // this ScrollPane carries the exit handler.
                        bar.setOnMouseExited(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent t) {
                                String style = "-fx-background-color: transparent;-fx-border-color:transparent transparent transparent transparent;";
                                btn_info.setStyle(style);
                                btn_stampe.setStyle(style);
                                btn_operazioni.setStyle(style);
                                btn_mexal.setStyle(style);
                                btn_anagrafiche.setStyle(style);
                                btn_stampe.setStyle(style);
                                btn_manuale.setStyle(style);
                                btn_drwebReale.setStyle(style);
                                btn_drwebTest.setStyle(style);
                                btn_mipaaf.setStyle(style);
                                btn_filevasche.setStyle(style);
                                box_vis.getChildren().clear();
                                box_vis.setVisible(false);
                                box_vis.setManaged(false);
                                box_vis2.getChildren().clear();
                                box_vis2.setVisible(false);
                                box_vis2.setManaged(false);
                            }
                        });
                        // The dropdown is attached and shown only once fully built; box_vis2 is
                        // forced closed because only the conferimenti menu uses it.
                        box_vis.getChildren().add(bar);
                        box_vis.setVisible(true);
                        box_vis.setManaged(true);
                        box_vis2.setVisible(false);
                        box_vis2.setManaged(false);
                    } catch (JSONException ex) {
                        Logger.getLogger(NavigatorICQRFController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
//BOTTONE STAMPE

            btn_stampe.setOnMouseEntered(new EventHandler<MouseEvent>() {
                // Same dropdown pattern as operazioni, except that the entries come from a fixed
                // list, no server call is made on hover, and a click loads Stampa plus the code
                // plus .fxml into a tab titled with the entry's label rather than its code.
                @Override
                public void handle(MouseEvent t) {
                    try {
                        ((Node) t.getSource()).setCursor(Cursor.HAND);
                        box_vis.getChildren().clear();
                        box_vis2.getChildren().clear();
                        btn_stampe.setStyle("-fx-background-color: black;-fx-border-color:transparent transparent transparent transparent;");
                        String style = "-fx-background-color: transparent;-fx-border-color:transparent transparent transparent transparent;";
                        btn_operazioni.setStyle(style);
                        btn_anagrafiche.setStyle(style);
                        btn_manuale.setStyle(style);
                        btn_conferimenti.setStyle(style);
                        VBox vb = new VBox();
                        AnchorPane.setLeftAnchor(vb, 0.0);
                        AnchorPane.setTopAnchor(vb, 0.0);
                        AnchorPane.setBottomAnchor(vb, 0.0);
                        AnchorPane.setRightAnchor(vb, 0.0);
                        ScrollPane bar = new ScrollPane();
                        bar.setPadding(new Insets(5, 5, 65, 5));
                        // The add order is the top-to-bottom order of the buttons; the integer
                        // first argument is not read anywhere in this handler.
                        List<ColumnTableCodiceDescrizione> nomeOper = new ArrayList<ColumnTableCodiceDescrizione>();
                        nomeOper.add(new ColumnTableCodiceDescrizione(0, "Inventario", "STAMPA INVENTARIO"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(1, "Movimenti", "STAMPA MOVIMENTI"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(2, "InventarioL", "STAMPA INVENTARIO LOTTI"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(3, "InventarioC", "STAMPA INVENTARIO CERTIFICAZIONI"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(4, "SVasiVinari", "STAMPA VASI VINARI"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(5, "CaricoProdotti", "STAMPA CARICO-PRODOTTI"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(6, "SIANgtest", "STAMPA SIAN GIACENZE-TEST"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(7, "SIANgreale", "STAMPA SIAN GIACENZE-REALE"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(8, "ConfrontaSIANTEST", "STAMPA SIAN CONFRONTO-TEST"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(9, "ConfrontaSIANREALE", "STAMPA SIAN CONFRONTO-REALE"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(10, "Rintracciabilita", "STAMPA RINTRACCIABILITA"));
                        for (ColumnTableCodiceDescrizione columnTableCodiceDescrizione : nomeOper) {
                            // descr is captured by the click handler below and becomes the title
                            // of the new tab.
                            String descr = columnTableCodiceDescrizione.getColumn_descrizione();
                            JFXButton btn = new JFXButton(descr);
                            btn.getStyleClass().add("btn-nav");
                            AnchorPane.setLeftAnchor(btn, 0.0);
                            AnchorPane.setTopAnchor(btn, 0.0);
                            AnchorPane.setBottomAnchor(btn, 0.0);
                            AnchorPane.setRightAnchor(btn, 0.0);
                            btn.setId(columnTableCodiceDescrizione.getColumn_codice());

                            btn.setOnMouseEntered(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent t) {
                                    ((Node) t.getSource()).setCursor(Cursor.HAND);
                                }
                            });

                            btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {

                                    String oper = btn.getId().trim();
                                    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
                                    // If getColumn_codice yields Movimenti, the key is the context
                                    // string plus StampaMovimenti.fxml and the view is
                                    // /vin/view/StampaMovimenti.fxml. The Stampa prefix keeps
                                    // these keys apart from Tab, Anag and Conf keys for an equal
                                    // code.
                                    if (openTabs.containsKey(chiave + "Stampa" + oper + ".fxml")) {
                                        tabs.getSelectionModel().select(openTabs.get(chiave + "Stampa" + oper + ".fxml"));
                                    } else {

                                        try {
                                            fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/Stampa" + oper + ".fxml"));
                                            final Parent root = fXMLLoader.load();
                                            Tab tab = new Tab(descr);
                                            tab.setClosable(true);
                                            tab.setContent(root);

                                            tab.setOnClosed(new EventHandler<Event>() {
                                                @Override
                                                public void handle(Event t) {
                                                    openTabs.remove(chiave + "Stampa" + oper + ".fxml");
                                                }
                                            });

                                            tabs.getTabs().add(tab);
                                            tabs.getSelectionModel().select(tab);
                                            openTabs.put(chiave + "Stampa" + oper + ".fxml", tab);
                                        } catch (Exception ex) {
                                            System.out.println(ex.toString());
                                        }
                                    }
                                    box_vis.setVisible(false);
                                    box_vis.setManaged(false);
                                    box_vis2.setVisible(false);
                                    box_vis2.setManaged(false);

                                }
                            });
                            vb.getChildren().add(btn);
                        }

                        Platform.runLater(() -> {
                            bar.requestLayout();
                        });
                        bar.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                        bar.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                        bar.setFitToWidth(true);
                        bar.setFitToHeight(true);
                        AnchorPane.setLeftAnchor(bar, 0.0);
                        AnchorPane.setTopAnchor(bar, 0.0);
                        AnchorPane.setBottomAnchor(bar, 0.0);
                        AnchorPane.setRightAnchor(bar, 0.0);
                        vb.setStyle("-fx-background-color:black;");
                        bar.setStyle("-fx-background-color:black;");
                        bar.setContent(vb);

                        // Same closing behaviour as the operazioni dropdown; this version also
                        // resets btn_supremo.
                        bar.setOnMouseExited(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent t) {
                                String style = "-fx-background-color: transparent;-fx-border-color:transparent transparent transparent transparent;";
                                btn_info.setStyle(style);
                                btn_stampe.setStyle(style);
                                btn_operazioni.setStyle(style);
                                btn_mexal.setStyle(style);
                                btn_anagrafiche.setStyle(style);
                                btn_stampe.setStyle(style);
                                btn_manuale.setStyle(style);
                                btn_drwebReale.setStyle(style);
                                btn_drwebTest.setStyle(style);
                                btn_supremo.setStyle(style);
                                btn_filevasche.setStyle(style);
                                btn_mipaaf.setStyle(style);
                                box_vis.getChildren().clear();
                                box_vis.setVisible(false);
                                box_vis.setManaged(false);
                                box_vis2.getChildren().clear();
                                box_vis2.setVisible(false);
                                box_vis2.setManaged(false);
                            }
                        });
                        box_vis.getChildren().add(bar);
                        box_vis.setVisible(true);
                        box_vis.setManaged(true);
                        box_vis2.setVisible(false);
                        box_vis2.setManaged(false);
                    } catch (Exception ex) {
                        Logger.getLogger(NavigatorICQRFController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
//BOTTONE ANAGRAFICA
            btn_anagrafiche.setOnMouseEntered(new EventHandler<MouseEvent>() {
                // Same pattern again with a four-entry fixed list; a click loads Anag plus the
                // code plus .fxml into a tab titled with the entry's label, registered under the
                // Anag prefix.
                @Override
                public void handle(MouseEvent t) {
                    try {
                        ((Node) t.getSource()).setCursor(Cursor.HAND);
                        box_vis.getChildren().clear();
                        box_vis2.getChildren().clear();
                        btn_anagrafiche.setStyle("-fx-background-color: black;-fx-border-color:transparent transparent transparent transparent;");
                        String style = "-fx-background-color: transparent;-fx-border-color:transparent transparent transparent transparent;";
                        btn_operazioni.setStyle(style);
                        btn_stampe.setStyle(style);
                        btn_manuale.setStyle(style);
                        btn_conferimenti.setStyle(style);
                        VBox vb = new VBox();
                        AnchorPane.setLeftAnchor(vb, 0.0);
                        AnchorPane.setTopAnchor(vb, 0.0);
                        AnchorPane.setBottomAnchor(vb, 0.0);
                        AnchorPane.setRightAnchor(vb, 0.0);
                        ScrollPane bar = new ScrollPane();
                        bar.setPadding(new Insets(5, 5, 65, 5));
                        List<ColumnTableCodiceDescrizione> nomeOper = new ArrayList<ColumnTableCodiceDescrizione>();
                        nomeOper.add(new ColumnTableCodiceDescrizione(0, "Prodotti", "ANAGRAFICA PRODOTTI"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(1, "VasiVinari", "ANAGRAFICA VASI VINARI"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(2, "Vigneti", "ANAGRAFICA VIGNETI"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(3, "EnteCertificatore", "ANAGRAFICA ENTE CERTIFICATORE"));
                        for (ColumnTableCodiceDescrizione columnTableCodiceDescrizione : nomeOper) {
                            String descr = columnTableCodiceDescrizione.getColumn_descrizione();
                            JFXButton btn = new JFXButton(descr);
                            btn.getStyleClass().add("btn-nav");
                            AnchorPane.setLeftAnchor(btn, 0.0);
                            AnchorPane.setTopAnchor(btn, 0.0);
                            AnchorPane.setBottomAnchor(btn, 0.0);
                            AnchorPane.setRightAnchor(btn, 0.0);
                            btn.setId(columnTableCodiceDescrizione.getColumn_codice());

                            btn.setOnMouseEntered(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent t) {
                                    ((Node) t.getSource()).setCursor(Cursor.HAND);
                                }
                            });

                            btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {

                                    String oper = btn.getId().trim();
                                    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
                                    // Assuming getColumn_codice yields Vigneti, the key is the
                                    // context string plus AnagVigneti.fxml and the view loaded on
                                    // a miss is /vin/view/AnagVigneti.fxml.
                                    if (openTabs.containsKey(chiave + "Anag" + oper + ".fxml")) {
                                        tabs.getSelectionModel().select(openTabs.get(chiave + "Anag" + oper + ".fxml"));
                                    } else {

                                        try {
                                            fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/Anag" + oper + ".fxml"));
                                            final Parent root = fXMLLoader.load();
                                            Tab tab = new Tab(descr);
                                            tab.setClosable(true);
                                            tab.setContent(root);

                                            tab.setOnClosed(new EventHandler<Event>() {
                                                @Override
                                                public void handle(Event t) {
                                                    openTabs.remove(chiave + "Anag" + oper + ".fxml");
                                                }
                                            });

                                            tabs.getTabs().add(tab);
                                            tabs.getSelectionModel().select(tab);
                                            openTabs.put(chiave + "Anag" + oper + ".fxml", tab);
                                        } catch (Exception ex) {
                                            System.out.println(ex.toString());
                                        }
                                    }
                                    box_vis.setVisible(false);
                                    box_vis.setManaged(false);
                                    box_vis2.setVisible(false);
                                    box_vis2.setManaged(false);

                                }
                            });
                            vb.getChildren().add(btn);
                        }

                        Platform.runLater(() -> {
                            bar.requestLayout();
                        });
                        bar.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                        bar.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                        bar.setFitToWidth(true);
                        bar.setFitToHeight(true);
                        AnchorPane.setLeftAnchor(bar, 0.0);
                        AnchorPane.setTopAnchor(bar, 0.0);
                        AnchorPane.setBottomAnchor(bar, 0.0);
                        AnchorPane.setRightAnchor(bar, 0.0);
                        vb.setStyle("-fx-background-color:black;");
                        bar.setStyle("-fx-background-color:black;");
                        bar.setContent(vb);

                        bar.setOnMouseExited(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent t) {
                                String style = "-fx-background-color: transparent;-fx-border-color:transparent transparent transparent transparent;";
                                btn_info.setStyle(style);
                                btn_stampe.setStyle(style);
                                btn_operazioni.setStyle(style);
                                btn_mexal.setStyle(style);
                                btn_anagrafiche.setStyle(style);
                                btn_stampe.setStyle(style);
                                btn_manuale.setStyle(style);
                                btn_drwebReale.setStyle(style);
                                btn_drwebTest.setStyle(style);
                                btn_supremo.setStyle(style);
                                btn_filevasche.setStyle(style);
                                btn_mipaaf.setStyle(style);
                                box_vis.getChildren().clear();
                                box_vis.setVisible(false);
                                box_vis.setManaged(false);
                                box_vis2.getChildren().clear();
                                box_vis2.setVisible(false);
                                box_vis2.setManaged(false);
                            }
                        });
                        box_vis.getChildren().add(bar);
                        box_vis.setVisible(true);
                        box_vis.setManaged(true);
                        box_vis2.setVisible(false);
                        box_vis2.setManaged(false);
                    } catch (Exception ex) {
                        Logger.getLogger(NavigatorICQRFController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
//BOTTONE MANUALE
            btn_manuale.setOnMouseEntered(new EventHandler<MouseEvent>() {
                // Builds a two-entry dropdown whose clicks open PDF files in the desktop's default
                // viewer instead of loading tabs, so nothing is written to openTabs from this
                // menu.
                @Override
                public void handle(MouseEvent t) {
                    try {
                        ((Node) t.getSource()).setCursor(Cursor.HAND);
                        box_vis.getChildren().clear();
                        box_vis2.getChildren().clear();
                        btn_manuale.setStyle("-fx-background-color: black;-fx-border-color:transparent transparent transparent transparent;");
                        String style = "-fx-background-color: transparent;-fx-border-color:transparent transparent transparent transparent;";
                        btn_operazioni.setStyle(style);
                        btn_stampe.setStyle(style);
                        btn_anagrafiche.setStyle(style);
                        btn_conferimenti.setStyle(style);
                        VBox vb = new VBox();
                        AnchorPane.setLeftAnchor(vb, 0.0);
                        AnchorPane.setTopAnchor(vb, 0.0);
                        AnchorPane.setBottomAnchor(vb, 0.0);
                        AnchorPane.setRightAnchor(vb, 0.0);
                        ScrollPane bar = new ScrollPane();
                        bar.setPadding(new Insets(5, 5, 65, 5));
                        List<ColumnTableCodiceDescrizione> nomeOper = new ArrayList<ColumnTableCodiceDescrizione>();
                        nomeOper.add(new ColumnTableCodiceDescrizione(0, "mipaaf", "MANUALE MIPAAF"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(1, "wbs", "MANUALE WBS"));
                        for (ColumnTableCodiceDescrizione columnTableCodiceDescrizione : nomeOper) {
                            String descr = columnTableCodiceDescrizione.getColumn_descrizione();
                            JFXButton btn = new JFXButton(descr);
                            btn.getStyleClass().add("btn-nav");
                            AnchorPane.setLeftAnchor(btn, 0.0);
                            AnchorPane.setTopAnchor(btn, 0.0);
                            AnchorPane.setBottomAnchor(btn, 0.0);
                            AnchorPane.setRightAnchor(btn, 0.0);
                            btn.setId(columnTableCodiceDescrizione.getColumn_codice());

                            btn.setOnMouseEntered(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent t) {
                                    ((Node) t.getSource()).setCursor(Cursor.HAND);
                                }
                            });

                            btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {

                                    String oper = btn.getId().trim();
                                    // Without desktop support the click only closes the dropdown,
                                    // with no message to the user.
                                    if (Desktop.isDesktopSupported()) {
                                        // Desktop.open runs on its own thread, as browse does, so
                                        // the JavaFX thread does not wait while the external
                                        // viewer starts. oper is effectively final, which lets the
                                        // lambda capture it.
                                        new Thread(() -> {
                                        try {
                                            String br = FXMLDocumentController.util.getPathSO();
                                            String workingDir = System.getProperty("user.dir");
                                            // The path is user.dir, doc, then manuale_ plus the
                                            // code plus .pdf, with the string from
                                            // util.getPathSO() between the parts. With a slash as
                                            // that string and a user.dir of /opt/app, code wbs
                                            // gives /opt/app/doc/manuale_wbs.pdf.
                                            String pathToSave = workingDir + br + "doc" + br + "manuale_" + oper + ".pdf";
                                            File myFile = new File(pathToSave);
                                            Desktop.getDesktop().open(myFile);
                                        } catch (IOException ex) {
                                            // Logged on the worker thread; the menu has already
                                            // closed by then and shows nothing.
                                            Logger.getLogger(NavigatorICQRFController.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                        }).start();
                                    }

                                    // The dropdown closes at once, before the viewer has finished
                                    // opening.
                                    box_vis.setVisible(false);
                                    box_vis.setManaged(false);
                                    box_vis2.setVisible(false);
                                    box_vis2.setManaged(false);

                                }
                            });
                            vb.getChildren().add(btn);
                        }

                        Platform.runLater(() -> {
                            bar.requestLayout();
                        });
                        bar.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                        bar.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                        bar.setFitToWidth(true);
                        bar.setFitToHeight(true);
                        AnchorPane.setLeftAnchor(bar, 0.0);
                        AnchorPane.setTopAnchor(bar, 0.0);
                        AnchorPane.setBottomAnchor(bar, 0.0);
                        AnchorPane.setRightAnchor(bar, 0.0);
                        vb.setStyle("-fx-background-color:black;");
                        bar.setStyle("-fx-background-color:black;");
                        bar.setContent(vb);

                        bar.setOnMouseExited(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent t) {
                                String style = "-fx-background-color: transparent;-fx-border-color:transparent transparent transparent transparent;";
                                btn_info.setStyle(style);
                                btn_stampe.setStyle(style);
                                btn_operazioni.setStyle(style);
                                btn_mexal.setStyle(style);
                                btn_anagrafiche.setStyle(style);
                                btn_stampe.setStyle(style);
                                btn_manuale.setStyle(style);
                                btn_drwebReale.setStyle(style);
                                btn_drwebTest.setStyle(style);
                                btn_supremo.setStyle(style);
                                btn_filevasche.setStyle(style);
                                btn_mipaaf.setStyle(style);
                                box_vis.getChildren().clear();
                                box_vis.setVisible(false);
                                box_vis.setManaged(false);
                                box_vis2.getChildren().clear();
                                box_vis2.setVisible(false);
                                box_vis2.setManaged(false);
                            }
                        });
                        box_vis.getChildren().add(bar);
                        box_vis.setVisible(true);
                        box_vis.setManaged(true);
                        box_vis2.setVisible(false);
                        box_vis2.setManaged(false);
                    } catch (Exception ex) {
                        Logger.getLogger(NavigatorICQRFController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

//BOTTONE CONFERIMENTO
            btn_conferimenti.setOnMouseEntered(new EventHandler<MouseEvent>() {

                // Builds the conferimenti menu, shown only when the module check passed. Entries
                // here are master buttons: Tabelle opens a nested dropdown in box_vis2 on hover
                // and does nothing on click, while the other codes load Conf plus the code plus
                // .fxml on click.
                @Override

                public void handle(MouseEvent t) {

                    try {

                        ((Node) t.getSource()).setCursor(Cursor.HAND);
                        box_vis.getChildren().clear();
                        box_vis2.getChildren().clear();
                        // Hidden buttons get no mouse events, so when the module check hid
                        // btn_conferimenti this handler is attached but never fires.
                        btn_conferimenti.setStyle("-fx-background-color: black;-fx-border-color:transparent transparent transparent transparent;");
                        String style = "-fx-background-color: transparent;-fx-border-color:transparent transparent transparent transparent;";
                        btn_stampe.setStyle(style);
                        btn_anagrafiche.setStyle(style);
                        btn_manuale.setStyle(style);
                        btn_operazioni.setStyle(style);
                        VBox vb = new VBox();
                        AnchorPane.setLeftAnchor(vb, 0.0);
                        AnchorPane.setTopAnchor(vb, 0.0);
                        AnchorPane.setBottomAnchor(vb, 0.0);
                        AnchorPane.setRightAnchor(vb, 0.0);
                        ScrollPane bar = new ScrollPane();
                        bar.setPadding(new Insets(5, 5, 65, 5));
                        List<ColumnTableCodiceDescrizione> nomeOper = new ArrayList<ColumnTableCodiceDescrizione>();
                        // All three entries share index 0; only the code and the label are read.
                        nomeOper.add(new ColumnTableCodiceDescrizione(0, "Conferimento", "CONFERIMENTI"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(0, "Tabelle", "TABELLE"));
                        nomeOper.add(new ColumnTableCodiceDescrizione(0, "Liquidazioni", "LIQUIDAZIONI"));

                        for (ColumnTableCodiceDescrizione columnTableCodiceDescrizione : nomeOper) {

                            // descr is captured as the tab title for master clicks. The nested
                            // loop below declares its own descr, bar and nomeOper inside the
                            // anonymous handler, shadowing these while that handler runs.
                            String descr = columnTableCodiceDescrizione.getColumn_descrizione();

                            JFXButton btnmaster = new JFXButton(columnTableCodiceDescrizione.getColumn_descrizione());
                            btnmaster.getStyleClass().add("btn-nav");
                            AnchorPane.setLeftAnchor(btnmaster, 0.0);
                            AnchorPane.setTopAnchor(btnmaster, 0.0);
                            AnchorPane.setBottomAnchor(btnmaster, 0.0);
                            AnchorPane.setRightAnchor(btnmaster, 0.0);
                            // Final copy of the code so the anonymous handlers can compare it;
                            // Tabelle is the only code treated as a submenu.
                            final String codix = columnTableCodiceDescrizione.getColumn_codice();
                            btnmaster.setId(codix);

                            // Every master hover clears box_vis2 first, so moving from Tabelle to
                            // a sibling drops the nested dropdown.
                            btnmaster.setOnMouseEntered(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent t) {
                                    ((Node) t.getSource()).setCursor(Cursor.HAND);
                                    box_vis2.getChildren().clear();
                                    // "Tabelle" opens a second-level menu in box_vis2
                                    if (codix.equals("Tabelle")) {
                                        // The white right border marks Tabelle as the open parent
                                        // while its nested dropdown shows; the nested exit handler
                                        // and the sibling branch below remove it.
                                        btnmaster.setStyle("-fx-background-color: transparent;-fx-border-color:transparent white transparent transparent;-fx-text-fill:white;");
                                        VBox vbe = new VBox();
                                        AnchorPane.setLeftAnchor(vbe, 0.0);
                                        AnchorPane.setTopAnchor(vbe, 0.0);
                                        AnchorPane.setBottomAnchor(vbe, 0.0);
                                        AnchorPane.setRightAnchor(vbe, 0.0);
                                        // The nested dropdown is rebuilt each time the pointer
                                        // enters Tabelle, with its own ScrollPane, VBox and entry
                                        // list.
                                        ScrollPane bar = new ScrollPane();
                                        bar.setPadding(new Insets(5, 5, 65, 5));
                                        List<ColumnTableCodiceDescrizione> nomeOper = new ArrayList<ColumnTableCodiceDescrizione>();
                                        nomeOper.add(new ColumnTableCodiceDescrizione(0, "Socio", "TABELLA SOCIO"));
                                        nomeOper.add(new ColumnTableCodiceDescrizione(1, "Obbiettivi", "TABELLA OBBIETTIVI"));
                                        for (ColumnTableCodiceDescrizione columnTableCodiceDescrizione : nomeOper) {
                                            String descr = columnTableCodiceDescrizione.getColumn_descrizione();
                                            JFXButton btn = new JFXButton(descr);
                                            btn.getStyleClass().add("btn-nav");
                                            AnchorPane.setLeftAnchor(btn, 0.0);
                                            AnchorPane.setTopAnchor(btn, 0.0);
                                            AnchorPane.setBottomAnchor(btn, 0.0);
                                            AnchorPane.setRightAnchor(btn, 0.0);
                                            btn.setId(columnTableCodiceDescrizione.getColumn_codice());

                                            btn.setOnMouseEntered(new EventHandler<MouseEvent>() {
                                                @Override
                                                public void handle(MouseEvent t) {
                                                    ((Node) t.getSource()).setCursor(Cursor.HAND);
                                                }
                                            });

                                            // Loads ConfTabella plus the code plus .fxml: if the
                                            // code is Socio, the view is
                                            // /vin/view/ConfTabellaSocio.fxml under the key
                                            // context string plus ConfTabellaSocio.fxml.
                                            // Afterwards it resets the Tabelle and
                                            // btn_conferimenti highlights and closes both levels.
                                            btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
                                                @Override
                                                public void handle(MouseEvent event) {

                                                    String oper = btn.getId().trim();
                                                    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
                                                    if (openTabs.containsKey(chiave + "ConfTabella" + oper + ".fxml")) {
                                                        tabs.getSelectionModel().select(openTabs.get(chiave + "ConfTabella" + oper + ".fxml"));
                                                    } else {

                                                        try {
                                                            fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/ConfTabella" + oper + ".fxml"));
                                                            final Parent root = fXMLLoader.load();
                                                            Tab tab = new Tab(descr);
                                                            tab.setClosable(true);
                                                            tab.setContent(root);
                                                            tab.setOnClosed(new EventHandler<Event>() {
                                                                @Override
                                                                public void handle(Event t) {
                                                                    openTabs.remove(chiave + "ConfTabella" + oper + ".fxml");
                                                                }
                                                            });
                                                            tabs.getTabs().add(tab);
                                                            tabs.getSelectionModel().select(tab);
                                                            openTabs.put(chiave + "ConfTabella" + oper + ".fxml", tab);
                                                        } catch (IOException ex) {
                                                            Logger.getLogger(NavigatorICQRFController.class.getName()).log(Level.SEVERE, null, ex);
                                                        }
                                                    }
                                                    String stylee = "-fx-background-color: transparent;-fx-border-color:transparent transparent transparent transparent;";
                                                    btnmaster.setStyle(stylee);
                                                    btn_conferimenti.setStyle(stylee);
                                                    box_vis.setVisible(false);
                                                    box_vis.setManaged(false);
                                                    box_vis2.setVisible(false);
                                                    box_vis2.setManaged(false);

                                                }
                                            });

                                            vbe.getChildren().add(btn);

                                        }

                                        Platform.runLater(() -> {
                                            bar.requestLayout();

                                        });
                                        bar.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                                        bar.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                                        bar.setFitToWidth(true);
                                        bar.setFitToHeight(true);
                                        AnchorPane.setLeftAnchor(bar, 0.0);
                                        AnchorPane.setTopAnchor(bar, 0.0);
                                        AnchorPane.setBottomAnchor(bar, 0.0);
                                        AnchorPane.setRightAnchor(bar, 0.0);
                                        vbe.setStyle("-fx-background-color:black;");
                                        bar.setStyle("-fx-background-color:black;");
                                        bar.setContent(vbe);

                                        // Leaving the nested dropdown closes only box_vis2 and
                                        // unmarks Tabelle; the first-level dropdown in box_vis
                                        // stays open.
                                        bar.setOnMouseExited(new EventHandler<MouseEvent>() {
                                            @Override
                                            public void handle(MouseEvent t) {
                                                String stylee = "-fx-background-color: transparent;-fx-border-color:transparent transparent transparent transparent;";
                                                btnmaster.setStyle(stylee);
                                                box_vis2.getChildren().clear();
                                                box_vis2.setVisible(false);
                                                box_vis2.setManaged(false);
                                            }
                                        });

                                        box_vis2.getChildren().add(bar);
                                        box_vis2.setVisible(true);
                                        box_vis2.setManaged(true);
                                    } else {

                                        // Hovering a master other than Tabelle removes the white
                                        // border from the Tabelle button. val2 is the hovered
                                        // button's id, which is not Tabelle in this branch, so the
                                        // test picks out the child whose id is Tabelle. stylee
                                        // sets only the border, so the background returns to the
                                        // btn-nav class look.
                                        String stylee = "-fx-border-color:transparent transparent transparent transparent;";
                                        List<javafx.scene.Node> fg = vb.getChildren();
                                        for (int i = 0; i < fg.size(); i++) {
                                            // The cast holds because vb receives only the
                                            // JFXButtons created in this loop.
                                            JFXButton ty = (JFXButton) fg.get(i);
                                            String val = ty.getId();
                                            String val2 = btnmaster.getId();
                                            if (val.equals("Tabelle") && !val2.equals("Tabelle")) {
                                                ty.setStyle(stylee);
                                            }
                                        }
                                        box_vis2.setVisible(false);
                                        box_vis2.setManaged(false);
                                    }
                                }
                            });

                            // Tabelle is skipped so that clicking it leaves its nested dropdown
                            // open. Other codes load Conf plus the code plus .fxml; if the code is
                            // Liquidazioni, the key is the context string plus
                            // ConfLiquidazioni.fxml. A failed load is caught around the whole
                            // lookup and printed, and no tab is added or registered.
                            btnmaster.setOnMouseClicked(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {
                                    try {
                                        if (!btnmaster.getId().equals("Tabelle")) {
                                            String oper = btnmaster.getId().trim();
                                            String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
                                            if (openTabs.containsKey(chiave + "Conf" + oper + ".fxml")) {
                                                tabs.getSelectionModel().select(openTabs.get(chiave + "Conf" + oper + ".fxml"));
                                            } else {
                                                fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/Conf" + oper + ".fxml"));
                                                final Parent root = fXMLLoader.load();
                                                Tab tab = new Tab(descr);
                                                tab.setClosable(true);
                                                tab.setContent(root);

                                                tab.setOnClosed(new EventHandler<Event>() {
                                                    @Override
                                                    public void handle(Event t) {
                                                        openTabs.remove(chiave + "Conf" + oper + ".fxml");
                                                    }
                                                });

                                                tabs.getTabs().add(tab);
                                                tabs.getSelectionModel().select(tab);
                                                openTabs.put(chiave + "Conf" + oper + ".fxml", tab);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        System.out.println(ex.toString());
                                    }

                                }
                            });
                            vb.getChildren().add(btnmaster);

                        }

                        // Same scrolling and anchoring setup as the other first-level dropdowns.
                        Platform.runLater(() -> {
                            bar.requestLayout();
                        });
                        bar.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                        bar.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                        bar.setFitToWidth(true);
                        bar.setFitToHeight(true);
                        AnchorPane.setLeftAnchor(bar, 0.0);
                        AnchorPane.setTopAnchor(bar, 0.0);
                        AnchorPane.setBottomAnchor(bar, 0.0);
                        AnchorPane.setRightAnchor(bar, 0.0);
                        vb.setStyle("-fx-background-color:black;");
                        bar.setStyle("-fx-background-color:black;");
                        bar.setContent(vb);

                        bar.setOnMouseExited(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent t) {
                            }
                        });
                        // box_vis2 is neither shown nor hidden here; it was emptied at the start
                        // of this handler.
                        box_vis.getChildren().add(bar);
                        box_vis.setVisible(true);
                        box_vis.setManaged(true);

                    } catch (Exception ex) {
                        Logger.getLogger(NavigatorICQRFController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

            });
//BOTTONI INFO-MEXAL-TELEASS..ETC..
            List<Button> listerb = new ArrayList<Button>();
            // These buttons open no dropdown. Each gets its own copy of one hover, one exit and
            // one click handler from the loop below.
            listerb.add(btn_info);
            listerb.add(btn_mexal);
            listerb.add(btn_supremo);
            listerb.add(btn_drwebTest);
            listerb.add(btn_drwebReale);
            listerb.add(btn_filesian);
            listerb.add(btn_filevasche);
            listerb.add(btn_mipaaf);

            // button is captured by each handler, so every handler instance acts on the button it
            // was attached to.
            for (Button button : listerb) {
                // Resets every top-level button, then highlights only this one and closes both
                // dropdowns, which also ends any menu left open by a neighbouring button.
                button.setOnMouseEntered(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent t) {
                        ((Node) t.getSource()).setCursor(Cursor.HAND);
                        String style = "-fx-background-color: transparent;-fx-border-color:transparent transparent transparent transparent;";
                        btn_info.setStyle(style);
                        btn_stampe.setStyle(style);
                        btn_operazioni.setStyle(style);
                        btn_mexal.setStyle(style);
                        btn_anagrafiche.setStyle(style);
                        btn_conferimenti.setStyle(style);
                        btn_stampe.setStyle(style);
                        btn_manuale.setStyle(style);
                        btn_filesian.setStyle(style);
                        btn_drwebReale.setStyle(style);
                        btn_drwebTest.setStyle(style);
                        btn_supremo.setStyle(style);
                        btn_filevasche.setStyle(style);
                        btn_mipaaf.setStyle(style);
                        button.setStyle("-fx-background-color: black;-fx-border-color:transparent transparent transparent transparent;");
                        box_vis.getChildren().clear();
                        box_vis.setVisible(false);
                        box_vis.setManaged(false);
                        box_vis2.getChildren().clear();
                        box_vis2.setVisible(false);
                        box_vis2.setManaged(false);
                    }
                });

                // Leaving the button clears every highlight, its own included, and closes both
                // dropdowns.
                button.setOnMouseExited(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent t) {
                        String style = "-fx-background-color: transparent;-fx-border-color:transparent transparent transparent transparent;";
                        btn_info.setStyle(style);
                        btn_stampe.setStyle(style);
                        btn_operazioni.setStyle(style);
                        btn_conferimenti.setStyle(style);
                        btn_mexal.setStyle(style);
                        btn_anagrafiche.setStyle(style);
                        btn_filesian.setStyle(style);
                        btn_filevasche.setStyle(style);
                        btn_supremo.setStyle(style);
                        btn_stampe.setStyle(style);
                        btn_manuale.setStyle(style);
                        btn_drwebReale.setStyle(style);
                        btn_drwebTest.setStyle(style);
                        btn_mipaaf.setStyle(style);
                        box_vis.getChildren().clear();
                        box_vis.setVisible(false);
                        box_vis.setManaged(false);
                        box_vis2.getChildren().clear();
                        box_vis2.setVisible(false);
                        box_vis2.setManaged(false);
                    }
                });

                // Dispatches on the button's id. Ids with no matching case, such as btn_info and
                // btn_supremo, do nothing in this handler. chiave is built once per click and used
                // by the two tab cases.
                button.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        Tab tab = null;
                        WebView webView = null;
                        String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
                        try {
                            switch (button.getId().trim()) {

                                // Runs two single-row queries against gen_ini, PORTAWEBDESK and
                                // then IPWEBDESK. Each is passed as parallel one-entry lists to
                                // util.makeStringJsonDB and sent with the dbInteraction#@ prefix.
                                // The loop keeps the valore of the last row; an error reply or an
                                // empty result leaves porta or ip unchanged.
                                case "btn_mexal":
                                    List<String> tipoSQL = new ArrayList<String>();
                                    List<String> strSQL = new ArrayList<String>();
                                    List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
                                    List<Boolean> lastID = new ArrayList<Boolean>();
                                    String[][] tipo_ins = null;
                                    String[][] valore = null;
                                    lastID.add(false);
                                    String strJson = "";

                                    strSQL.add("SELECT valore FROM gen_ini WHERE  codice='PORTAWEBDESK'");
                                    tipoSQL.add("select");
                                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                    String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                    if (!(data_select.contains("#ERR:"))) {
                                        Double sommaTotali = 0.0;
                                        JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                        if (arrayo.length() > 0) {
                                            for (int k = 0; k < arrayo.length(); k++) {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                porta = recr.getString("valore");
                                            }
                                        }
                                    }
                                    // The lists are recreated so the second request carries only
                                    // the IPWEBDESK query, not both.
                                    tipoSQL = new ArrayList<String>();
                                    strSQL = new ArrayList<String>();
                                    lenghtBidimensionalArray = new ArrayList<Integer>();
                                    lastID = new ArrayList<Boolean>();
                                    lastID.add(false);
                                    strSQL.add("SELECT valore FROM gen_ini WHERE  codice='IPWEBDESK'");
                                    tipoSQL.add("select");
                                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                    if (!(data_select.contains("#ERR:"))) {
                                        Double sommaTotali = 0.0;
                                        JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                        if (arrayo.length() > 0) {
                                            for (int k = 0; k < arrayo.length(); k++) {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                ip = recr.getString("valore");
                                            }
                                        }
                                    }
                                    // With ip srv and porta 8080 the host part is srv:8080 and the
                                    // path is /webdesk. Malformed values make new URI throw
                                    // URISyntaxException, caught below.
                                    String dd = "http://" + ip + ":" + porta + "/webdesk";
                                    URI address = new URI(dd);
                                    Desktop ds = Desktop.getDesktop();
                                    // browse hands the address off on its own thread, so the
                                    // dropdown hiding below does not wait for the browser.
                                    browse(address);
                                    box_vis.setVisible(false);
                                    box_vis.setManaged(false);
                                    box_vis2.setVisible(false);
                                    box_vis2.setManaged(false);
                                    break;
                                // This case and the next two open a fixed address each in the same
                                // way, with no server call.
                                case "btn_drwebTest":
                                    dd = "http://drwebtest.portal.example/Login.aspx";
                                    address = new URI(dd);
                                    ds = Desktop.getDesktop();
                                    browse(address);
                                    box_vis.setVisible(false);
                                    box_vis.setManaged(false);
                                    box_vis2.setVisible(false);
                                    box_vis2.setManaged(false);
                                    break;
                                case "btn_drwebReale":
                                    dd = "http://drweb.portal.example/Login.aspx";
                                    address = new URI(dd);
                                    ds = Desktop.getDesktop();
                                    browse(address);
                                    box_vis.setVisible(false);
                                    box_vis.setManaged(false);
                                    box_vis2.setVisible(false);
                                    box_vis2.setManaged(false);
                                    break;
                                case "btn_mipaaf":
                                    dd = "http://mipaaf.sian.it/portale-mipaaf/home.jsp";
                                    address = new URI(dd);
                                    ds = Desktop.getDesktop();
                                    browse(address);
                                    box_vis.setVisible(false);
                                    box_vis.setManaged(false);
                                    box_vis2.setVisible(false);
                                    box_vis2.setManaged(false);
                                    break;

                                // Opens GeneraFileDRWEB.fxml at most once per context key. Unlike
                                // the menu tabs, the key has no prefix, and the tab gets a fixed
                                // title plus an id equal to the view name. The key is written only
                                // after the load succeeds and the tab is added.
                                case "btn_filesian":
                                    tab = new Tab("GESTIONE INVII OPERAZIONI");
                                    tab.setClosable(true);
                                    if (openTabs.containsKey(chiave + "GeneraFileDRWEB.fxml")) {
                                        tabs.getSelectionModel().select(openTabs.get(chiave + "GeneraFileDRWEB.fxml"));
                                    } else {
                                        tab.setOnClosed(new EventHandler<Event>() {
                                            @Override
                                            public void handle(Event t) {
                                                openTabs.remove(chiave + "GeneraFileDRWEB.fxml");
                                            }
                                        });
                                        fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/GeneraFileDRWEB.fxml"));
                                        final Parent root = fXMLLoader.load();
                                        tab.setContent(root);
                                        tab.setId("GeneraFileDRWEB");
                                        tabs.getTabs().add(tab);
                                        tabs.getSelectionModel().select(tab);
                                        openTabs.put(chiave + "GeneraFileDRWEB.fxml", tab);
                                    }

                                    box_vis.setVisible(false);
                                    box_vis.setManaged(false);
                                    box_vis2.setVisible(false);
                                    box_vis2.setManaged(false);
                                    break;
                                // Same as the case above for GenerazioneFileVasche.fxml, with its
                                // own fixed title, tab id and key.
                                case "btn_filevasche":
                                    tab = new Tab("GESTIONE INVII VASCHE");
                                    tab.setClosable(true);
                                    if (openTabs.containsKey(chiave + "GenerazioneFileVasche.fxml")) {
                                        tabs.getSelectionModel().select(openTabs.get(chiave + "GenerazioneFileVasche.fxml"));
                                    } else {
                                        tab.setOnClosed(new EventHandler<Event>() {
                                            @Override
                                            public void handle(Event t) {
                                                openTabs.remove(chiave + "GenerazioneFileVasche.fxml");
                                            }
                                        });
                                        fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/GenerazioneFileVasche.fxml"));
                                        final Parent root = fXMLLoader.load();
                                        tab.setContent(root);
                                        tab.setId("GenerazioneFileVasche");
                                        tabs.getTabs().add(tab);
                                        tabs.getSelectionModel().select(tab);
                                        openTabs.put(chiave + "GenerazioneFileVasche.fxml", tab);
                                    }

                                    box_vis.setVisible(false);
                                    box_vis.setManaged(false);
                                    box_vis2.setVisible(false);
                                    box_vis2.setManaged(false);

                                    break;

                            }

                        } catch (JSONException | URISyntaxException | IOException ex) {
                            Logger.getLogger(NavigatorICQRFController.class.getName()).log(Level.SEVERE, null, ex);
                        }

                    }
                });
            }

            // Tooltips are set last, so they are present only if every earlier step of initialize
            // succeeded; btn_conferimenti gets none.
            btn_anagrafiche.setTooltip(new Tooltip("Anagrafiche"));
            btn_drwebReale.setTooltip(new Tooltip("DRWEB REALE"));
            btn_drwebTest.setTooltip(new Tooltip("DRWEB TEST"));
            btn_filesian.setTooltip(new Tooltip("Generazione File Operazioni"));
            btn_filevasche.setTooltip(new Tooltip("Generazione File Vasche"));
            btn_info.setTooltip(new Tooltip("Info"));
            btn_manuale.setTooltip(new Tooltip("Manuale"));
            btn_mexal.setTooltip(new Tooltip("WebDesk Mexal"));
            btn_mipaaf.setTooltip(new Tooltip("MIPAAF SIAN"));
            btn_operazioni.setTooltip(new Tooltip("Operazioni"));
            btn_stampe.setTooltip(new Tooltip("Stampe"));
            btn_supremo.setTooltip(new Tooltip("TeleAssistenza"));
        } catch (Exception ex) {
            Logger.getLogger(NavigatorICQRFController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /** Hands the address to the browser on a thread of its own: under GTK (Linux) Desktop.browse never returns on the JavaFX thread. */
    private static void browse(URI address) {
        // Each call starts a new thread; an IOException from launching the browser is logged on
        // that thread and never reaches the caller.
        new Thread(() -> {
            try {
                Desktop.getDesktop().browse(address);
            } catch (IOException ex) {
                Logger.getLogger(NavigatorICQRFController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }).start();
    }

    @FXML
    private void onActionManuale(ActionEvent event) throws IOException {
    }

    /**
     * Starts Teleassistenza.exe from c:, wbsclient and client, with the string from
     * util.getPathSO() between the parts; with a backslash as that string the command is
     * c:\wbsclient\client\Teleassistenza.exe. exec returns once the process has started and does
     * not wait for it, and an IOException from it leaves this method.
     */
    @FXML
    private void onActionSupremo(ActionEvent event) throws IOException {
        String br = FXMLDocumentController.util.getPathSO();
        Runtime.getRuntime().exec("c:" + br + "wbsclient" + br + "client" + br + "Teleassistenza.exe");
    }

    /**
     * Reads operation codes and descriptions through the same dbInteraction request that btn_mexal
     * uses and returns one entry per row, in reply order, with the row index as the first
     * argument. The result is an empty list when the reply contains #ERR:, and null when any row
     * lacks either field.
     */
    private List<ColumnTableCodiceDescrizione> getNameOperazioni() throws JSONException {
        List<ColumnTableCodiceDescrizione> list = new ArrayList<>();
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        String strJson = "";

        String data_select = "";
        lastID.add(false);
        // GROUP BY sian_cod_oper gives one row per code, so each code appears once in the
        // dropdown.
        String str = "SELECT sian_cod_oper,descrizione FROM gen_t_oper_sian GROUP BY sian_cod_oper";

        strSQL.add(str);
        tipoSQL.add("select");
        // Unlike the btn_mexal queries, which pass null here, this request sends a list holding a
        // single 0.
        lenghtBidimensionalArray.add(0);
        strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!(data_select.contains("#ERR:"))) {
            list.clear();
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = null;
                String cod_comm = "", nome = "";
                try {
                    rec = arrayJson.getJSONObject(i);
                    // replace removes every occurrence of the text null, so a field returned as
                    // that word becomes empty, and trim removes surrounding spaces. Code CS with
                    // description CARICO gives the label CS - CARICO and the button id CS.
                    cod_comm = rec.getString("sian_cod_oper").replace("null", "").trim();
                    nome = rec.getString("descrizione").replace("null", "").trim();
                    list.add(new ColumnTableCodiceDescrizione(i, cod_comm, cod_comm + " - " + nome));
                } catch (JSONException ex) {
                    // A JSONException on any row abandons the whole result and returns null,
                    // dropping the rows already read.
                    return null;
                }
            }
        }
        return list;

    }

}
