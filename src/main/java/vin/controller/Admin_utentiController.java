/*
 * Manages the user list of an admin screen: it loads rows from the gen_utenti table through a
 * remote request, shows them in a table with per-row MODIFICA and ELIMINA buttons, and saves or
 * deletes users from a form. Every database call builds a JSON request with
 * FXMLDocumentController.util.makeStringJsonDB and sends it through sk1Comm to GLOBAL_IP and
 * GLOBAL_PORT, prefixed with "dbInteraction#@". Any reply containing "#ERR:" is treated as a
 * failure and shown in an alert. The fields flag_modifica and id_row carry state from a MODIFICA
 * click to the next save: while flag_modifica is true, btnSalvaAction updates row id_row instead
 * of inserting. Each successful write calls resetta and then refreshList, so the form returns to
 * insert mode and lista, which backs the table, is reloaded.
 */
package vin.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableUtenti;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellInteger;
import vin.Class.EditingCellStringLotto;

/**
 * FXML Controller class
 */
public class Admin_utentiController implements Initializable {

    @FXML
    private Circle rounde_image;
    @FXML
    public JFXTextField editText_utente;
    @FXML
    public JFXPasswordField editText_password;
    @FXML
    private StackPane stack;
    @FXML
    public JFXCheckBox chk_admin;
    @FXML
    private TableView<ColumnTableUtenti> table;
    @FXML
    private TableColumn<ColumnTableUtenti, Integer> column_id;
    @FXML
    private TableColumn<ColumnTableUtenti, String> column_utente;
    @FXML
    private TableColumn<ColumnTableUtenti, Boolean> column_admin;
    @FXML
    private TableColumn<ColumnTableUtenti, String> column_password;
    @FXML
    private TableColumn<ColumnTableUtenti, Boolean> column_modifica;
    @FXML
    private TableColumn<ColumnTableUtenti, Boolean> column_elimina;
    /**
     * Backing list of the table, bound in initialize; refreshList clears and refills it, so the
     * table shows the last successful load.
     */
    ObservableList<ColumnTableUtenti> lista = FXCollections.observableArrayList();
    /**
     * True after a MODIFICA click; makes btnSalvaAction run an UPDATE on id_row instead of an
     * INSERT. resetta is the only place that clears it.
     */
    public boolean flag_modifica = false;
    /**
     * Database id of the row being edited; 0 when no edit is in progress. It is read only while
     * flag_modifica is true.
     */
    public int id_row = 0;

    @FXML
    void btnResettaAction(ActionEvent event) {
        resetta();
    }

    /**
     * Returns the form to insert mode by clearing both text fields and the admin box and dropping
     * the edit state, so a later save inserts a new user instead of updating the previously chosen
     * row. Called by the reset button and after each successful save or delete.
     */
    public void resetta() {
        editText_password.setText("");
        editText_utente.setText("");
        chk_admin.setSelected(false);
        flag_modifica = false;
        id_row = 0;
    }

    /**
     * Returns true when the server finds at least one gen_utenti row whose username equals the
     * given text exactly. Returns false on an empty result, and also when the server answers with
     * an error, after that error has been shown. Used only before an insert, to stop duplicate
     * names.
     */
    private boolean controlloUtente(String username) throws JSONException {

        boolean res = false;
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";

        lastID.add(false);
        // Single quotes are doubled, so a name such as O'NEIL ends up as 'O''NEIL' inside the
        // literal and does not end the string early.
        strSQL.add("SELECT id FROM gen_utenti WHERE username='" + username.replace("'", "''") + "'");
        tipoSQL.add("select");
        // Every parallel list gets one entry per statement: lastID, strSQL, tipoSQL and this
        // length list must stay aligned by index. A select passes 0 here and no typed parameters.
        lenghtBidimensionalArray.add(0);

        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
        // The reply is parsed as a JSON array of rows only when it carries no error marker; one or
        // more rows means the name is taken.
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            if (arrayJson.length() > 0) {
                res = true;
            }
        } else {
            FXMLDocumentController.util.alertWindow(stack, data_select, "ERRORE", "ERRORE");
        }

        return res;
    }

    /**
     * Validates the form, then either inserts a new user or updates the one chosen with MODIFICA.
     * Both fields are trimmed first, so a password of only spaces is rejected. The username must
     * be non-empty and must not equal adminwbs, ignoring case; the password must be non-empty.
     * Failures show an alert and leave the form as it is; only a successful write resets the form
     * and reloads the table.
     */
    @FXML
    void btnSalvaAction(ActionEvent event) throws JSONException {
        List<String> tipo = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        String[][] tipo_ins = new String[1][6];
        String[][] valore = new String[1][6];
        List<Boolean> last_ID = new ArrayList<>();

        String utente = editText_utente.getText().trim();
        String password = editText_password.getText().trim();
        boolean check_admin = chk_admin.isSelected();
        // The checkbox is stored as an integer flag: checked gives 1 and unchecked gives 0.
        // refreshList maps it back, treating only 1 as true.
        int admin = 0;
        if (check_admin) {
            admin = 1;
        }

        if (!utente.equals("") && !utente.toLowerCase().equals("adminwbs")) {
            if (!password.equals("")) {
                if (!flag_modifica) {

                    // The duplicate check runs only on insert. An update never changes the
                    // username, so editing needs no check.
                    if (controlloUtente(utente)) {
                        FXMLDocumentController.util.alertWindow(stack, "Utente già presente in anagrafica.", "ERRORE", "ERRORE");
                        return;
                    }

                    // The 3 matches the three placeholders in the INSERT and the three filled
                    // cells of row 0 in tipo_ins and valore; the remaining cells of the 1x6 arrays
                    // stay null.
                    lenghtBidimensionalArray.add(3);//insert
                    last_ID.add(false);
                    // Row 0 of tipo_ins gives the type of each placeholder in order, and row 0 of
                    // valore gives the matching value as text, so admin is sent as "1" or "0" with
                    // type int.
                    tipo_ins[0][0] = "string";
                    tipo_ins[0][1] = "string";
                    tipo_ins[0][2] = "int";

                    valore[0][0] = utente;
                    valore[0][1] = password;
                    valore[0][2] = String.valueOf(admin);

                    tipo.add("insert");
                    strSQL.add("INSERT INTO gen_utenti (username,password,administrator) VALUES(?,?,?)");
                    // last_ID is rebuilt so it holds exactly one false, one entry for the one
                    // statement.
                    last_ID = new ArrayList<>();
                    last_ID.add(false);
                    String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipo, strSQL, tipo_ins, valore, last_ID, lenghtBidimensionalArray);
                    String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + str);
                    if (data_select.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(stack, data_select, "ERRORE", "ERRORE");
                        return;
                    } else {
                        FXMLDocumentController.toast.startToast("Utente inserito", "SUCCESSO", "SUCCESSO");
                    }

                } else {

                    last_ID.add(false);
                    tipo.add("update");
                    // The update changes only password and administrator for row id_row; the
                    // username in the form is ignored, so a user cannot be renamed here. Quotes in
                    // the password are doubled to keep the literal intact, and admin is sent
                    // quoted, for example administrator='1'.
                    strSQL.add("UPDATE gen_utenti SET password='" + password.replace("'", "''") + "',administrator='" + admin + "' " + "WHERE id=" + id_row);
                    // No typed parameters and no length list are sent, because the values are
                    // already inside the SQL text.
                    String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);
                    String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + str);
                    if (data_select.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(stack, data_select, "ERRORE", "ERRORE");
                        return;
                    } else {
                        FXMLDocumentController.toast.startToast("Operazione correttamente eseguita.", "SUCCESSO", "SUCCESSO");
                    }

                }
                // Reached only when the insert or update succeeded, since both error branches
                // return early.
                resetta();
                refreshList();
            } else {
                FXMLDocumentController.util.alertWindow(stack, "Campo password obbligatorio", "ERRORE", "ERRORE");
            }
        } else {
            FXMLDocumentController.util.alertWindow(stack, "Campo utente obbligatorio", "ERRORE", "ERRORE");
        }

    }

    /**
     * Sets up the avatar, binds the columns to model properties and installs the cell factories,
     * then loads the first list. A JSONException from refreshList is caught and shown in an alert,
     * so the screen still opens, with an empty table.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        try {

            Image im = new Image("/vin/images/users.png");
            rounde_image.setFill(new ImagePattern(im));

            // PropertyValueFactory looks up each value on ColumnTableUtenti by the given property
            // name, so these strings must match its getters or property methods, or the column
            // shows nothing.
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_admin.setCellValueFactory(new PropertyValueFactory<>("column_admin"));
            column_password.setCellValueFactory(new PropertyValueFactory<>("column_password"));
            column_utente.setCellValueFactory(new PropertyValueFactory<>("column_utente"));

            // Forces the username to upper case as it is typed. The inner setText fires this
            // listener once more with text that is already upper case; setting an equal value
            // raises no further change, so the loop stops there. As a result, names are saved and
            // checked by controlloUtente in upper case.
            editText_utente.textProperty().addListener((ChangeListener<String>) (ov, oldValue, newValue) -> {
                editText_utente.setText(newValue.toUpperCase());
            });

            // Each factory returns a fresh cell per call, because the table creates many cells and
            // a node can sit in only one place in the scene. This is why the same string factory
            // can serve both the password and username columns.
            Callback<TableColumn<ColumnTableUtenti, Boolean>, TableCell<ColumnTableUtenti, Boolean>> invioflag = new Callback<TableColumn<ColumnTableUtenti, Boolean>, TableCell<ColumnTableUtenti, Boolean>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellBoolean();
                }
            };

            Callback<TableColumn<ColumnTableUtenti, Boolean>, TableCell<ColumnTableUtenti, Boolean>> buttoncellelimina = new Callback<TableColumn<ColumnTableUtenti, Boolean>, TableCell<ColumnTableUtenti, Boolean>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new ButtonCellRow("ELIMINA");
                }
            };

            Callback<TableColumn<ColumnTableUtenti, Boolean>, TableCell<ColumnTableUtenti, Boolean>> buttoncelmodifica = new Callback<TableColumn<ColumnTableUtenti, Boolean>, TableCell<ColumnTableUtenti, Boolean>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new ButtonCellRow("MODIFICA");
                }
            };

            Callback<TableColumn<ColumnTableUtenti, String>, TableCell<ColumnTableUtenti, String>> string = new Callback<TableColumn<ColumnTableUtenti, String>, TableCell<ColumnTableUtenti, String>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellStringLotto();
                }
            };

            Callback<TableColumn<ColumnTableUtenti, Integer>, TableCell<ColumnTableUtenti, Integer>> intero = new Callback<TableColumn<ColumnTableUtenti, Integer>, TableCell<ColumnTableUtenti, Integer>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellInteger();
                }
            };

            // The two button columns get one ButtonCellRow per cell, labelled with the action that
            // cell performs when clicked.
            column_modifica.setCellFactory(buttoncelmodifica);
            column_elimina.setCellFactory(buttoncellelimina);

            column_admin.setCellFactory(invioflag);
            // Each commit handler writes the edited value back to the model item at the edited row
            // index. The change stays in lista only; nothing here sends it to the server.
            column_admin.setOnEditCommit((TableColumn.CellEditEvent<ColumnTableUtenti, Boolean> t) -> {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_admin(t.getNewValue());
            });

            column_id.setCellFactory(intero);
            column_id.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTableUtenti, Integer>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTableUtenti, Integer> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_id(t.getNewValue());
                }
            });

            column_password.setCellFactory(string);
            column_password.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTableUtenti, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTableUtenti, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_password(t.getNewValue());
                }
            });

            column_utente.setCellFactory(string);
            column_utente.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTableUtenti, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTableUtenti, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_utente(t.getNewValue());
                }
            });

            // The table is bound to lista before the first load, so rows added by refreshList show
            // up without rebinding.
            table.setItems(lista);

            refreshList();
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(stack, ex.toString(), "ERRORE", "errore");
        }
    }

    /**
     * Reloads every user from gen_utenti into lista. It skips any user whose username equals
     * adminwbs, ignoring case, so that account never appears in the table and cannot be edited or
     * deleted here. On a server error the old rows are kept and an alert is shown. If a row cannot
     * be read as expected, an alert is shown and loading stops; lista then holds only the rows
     * read before it, and the table refresh is skipped.
     */
    public void refreshList() throws JSONException {

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";

        lastID.add(false);
        strSQL.add("SELECT username,password,administrator,id FROM gen_utenti");
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);

        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            lista.clear();
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) { // This will loop through all item in JSONArray.
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // administrator is read as an integer and only 1 means true; for example, 0
                    // and 2 both give false.
                    int admin = rec.getInt("administrator");
                    boolean administrator = false;
                    if (admin == 1) {
                        administrator = true;
                    }
                    if (!rec.getString("username").toLowerCase().equals("adminwbs")) {
                        lista.add(new ColumnTableUtenti(rec.getInt("id"), rec.getString("username"), rec.getString("password"), administrator));
                    }
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(stack, ex.toString(), "ERRORE", "ERRORE");
                    return;
                }
            }
            // Forces the cells to redraw, so the button cells and editing cells reflect the new
            // list at once.
            table.refresh();
        } else {
            FXMLDocumentController.util.alertWindow(stack, data_select, "ERRORE", "ERRORE");
        }
    }

    /**
     * Deletes the user with the given id and that user's rows in gen_utenti_conf, sent as two
     * statements in one request with "ON" as the first argument. Each list gets one entry per
     * statement. tipo_ins and valore each get one row per statement, holding empty strings because
     * neither DELETE has placeholders. On success the form is reset, the table reloaded and a
     * toast shown; on error the reply is shown through the alert overload that takes an
     * Alert.AlertType.
     */
    private void cloned(int id) throws JSONException {
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;

        tipo_ins = new String[2][1];
        valore = new String[2][1];

        String strJson = "";

        lastID.add(false);
        // The id comes from the clicked row and is always above 0, because the ELIMINA handler
        // calls this method only when the id is positive.
        strSQL.add("DELETE FROM gen_utenti WHERE id=" + id);
        tipoSQL.add("delete");
        lenghtBidimensionalArray.add(0);
        tipo_ins[0][0] = "";
        valore[0][0] = "";

        lastID.add(false);
        // The user row is deleted first and the configuration rows second, following the list
        // index order.
        strSQL.add("DELETE FROM gen_utenti_conf WHERE id_utente=" + id);
        tipoSQL.add("delete");
        lenghtBidimensionalArray.add(0);
        tipo_ins[1][0] = "";
        valore[1][0] = "";

        strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);

        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            resetta();
            refreshList();
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    ////////////////personalizzo la cella con il bottone///////////////
    public class ButtonCellRow extends TableCell<ColumnTableUtenti, Boolean> {

        final JFXButton addButton;
        /**
         * Wraps the button with 3 pixels of padding; this wrapper, not the bare button, is set as
         * the cell's graphic.
         */
        final StackPane paddedButton = new StackPane();
        final DoubleProperty buttonY = new SimpleDoubleProperty();

        /**
         * Builds a styled button cell whose behaviour depends on the title. A title equal to
         * elimina, ignoring case, asks for confirmation and then deletes the row's user; any other
         * title copies the row into the form for editing. The title also picks the colour, red for
         * elimina and blue for modifica, and names the tooltip, for example "elimina record".
         */
        public ButtonCellRow(String titolo) {

            addButton = new JFXButton(titolo);
            if (titolo.toLowerCase().equals("elimina")) {
                addButton.setStyle("-fx-background-color: #DD4B39;-fx-text-fill:#FFFFFF;-fx-font-weight: bold;");
            } else if (titolo.toLowerCase().equals("modifica")) {
                addButton.setStyle("-fx-background-color: #00BFFF; -fx-text-fill:#FFFFFF;-fx-font-weight: bold;");
            }
            addButton.setTooltip(new Tooltip(titolo.toLowerCase() + " record"));
            paddedButton.setPadding(new Insets(3));
            paddedButton.getChildren().add(addButton);

            addButton.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    buttonY.set(mouseEvent.getScreenY());
                }
            });

            addButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    try {
                        // get Item of the clicked row

                        ColumnTableUtenti ry = ButtonCellRow.this.getTableView().getItems().get(ButtonCellRow.this.getIndex());
                        // The item read just above belongs to whichever row this reused cell shows
                        // at click time. Null items and ids of 0 or less are ignored.
                        if (ry != null) {
                            int id = ry.getColumn_id();

                            if (id > 0) {

                                List<String> tipoSQL = new ArrayList<>();
                                List<String> strSQL = new ArrayList<>();
                                List<Integer> lenghtBidimensionalArray = new ArrayList<>();
                                List<Boolean> lastID = new ArrayList<>();
                                String str = "";
                                String data_select = "";
                                String[][] tipo_ins = null;
                                String[][] valore = null;
                                tipo_ins = new String[2][1];
                                valore = new String[2][1];
                                String strJson = "";

                                // Any title other than elimina falls through to the edit branch
                                // below, so a MODIFICA cell fills the form.
                                if (titolo.toLowerCase().equals("elimina")) {

                                    //////////////alert delete////////////
                                    JFXDialogLayout dialogLayout = new JFXDialogLayout();
                                    dialogLayout.setHeading(new Text("Elimina"));
                                    dialogLayout.setBody(new Text("Sicuro di eliminare il record selezionato ?"));
                                    // The dialog is built on the stack pane, so it overlays this
                                    // screen; the SI and NO buttons below are its only actions.
                                    JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
                                    dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");
                                    JFXButton btn = new JFXButton("SI");
                                    btn.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent event) {
                                            try {
                                                // id is captured at the click, so the confirmed
                                                // delete targets the row that was clicked even if
                                                // the table is reloaded in the meantime. The dialog
                                                // closes only when cloned returns without a
                                                // JSONException; otherwise the exception is logged
                                                // and the dialog stays open.
                                                int ide = id;
                                                cloned(ide);
                                                dialog.close();
                                            } catch (JSONException ex) {
                                                Logger.getLogger(Admin_utentiController.class.getName()).log(Level.SEVERE, null, ex);
                                            }

                                        }
                                    });
                                    JFXButton btn2 = new JFXButton("NO");
                                    btn2.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent event) {
                                            dialog.close();
                                        }
                                    });
                                    btn.setPadding(new Insets(5, 5, 5, 5));
                                    btn2.setPadding(new Insets(5, 5, 5, 5));
                                    btn.setStyle("-fx-background-color: #DD4B39;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");
                                    btn2.setStyle("-fx-background-color: #00BFFF;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");

                                    HBox actionsBox = new HBox();
                                    actionsBox.getChildren().add(btn);
                                    actionsBox.getChildren().add(btn2);
                                    actionsBox.setSpacing(5);

                                    dialogLayout.setActions(actionsBox);
                                    dialog.setDialogContainer(stack);
                                    dialog.show();

                                } else {
                                    // Copies the row into the form and enters edit mode, so the
                                    // next save updates row id_row. The username set here passes
                                    // through the upper-case listener, but the update never writes
                                    // the username, so the stored name is unchanged.
                                    editText_password.setText(ry.getColumn_password());
                                    editText_utente.setText(ry.getColumn_utente());
                                    chk_admin.setSelected(ry.getColumn_admin());
                                    flag_modifica = true;
                                    id_row = ry.getColumn_id();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception from the click, such as an index outside the list, is
                        // logged, and the click does nothing else.
                        Logger.getLogger(Admin_utentiController.ButtonCellRow.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

        }

        //Display button if the row is not empty
        @Override
        protected void updateItem(Boolean t, boolean empty) {
            super.updateItem(t, empty);
            // The Boolean item is never read; only emptiness decides. Every filled row gets the
            // button, and the empty filler rows at the bottom of the table get none. GRAPHIC_ONLY
            // hides any text, so only the padded button shows.
            if (!empty) {
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setGraphic(paddedButton);
            } else {
                setGraphic(null);
            }
        }
    }

}
