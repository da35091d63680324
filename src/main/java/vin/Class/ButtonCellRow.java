/*
 * Puts a button in every non-empty row of a ColumnTableUtenti table and styles it by its title.
 * When the title is "elimina", ignoring case, a click reads the clicked row's id and builds two
 * DELETE statements into one JSON request through FXMLDocumentController.util. The request is sent
 * to the server with sk1Comm. A reply without "#ERR:" resets an Admin_utentiController's form
 * state and refreshes its list with a success toast; any other reply is shown in an error alert.
 */
package vin.Class;

import com.jfoenix.controls.JFXButton;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import org.json.JSONException;

import vin.controller.Admin_utentiController;
import vin.controller.FXMLDocumentController;

public class ButtonCellRow extends TableCell<ColumnTableUtenti, Boolean> {

    final JFXButton addButton;
    /**
     * Holds the button with 3 pixels of padding on each side; this pane is the cell's graphic.
     */
    final StackPane paddedButton = new StackPane();
    /**
     * Receives the screen Y coordinate of the last mouse press on the button.
     */
    final DoubleProperty buttonY = new SimpleDoubleProperty();

    public ButtonCellRow(String titolo) {
        addButton = new JFXButton(titolo);
        // The title is compared case-insensitively, and titles other than these two keep the
        // button's default style.
        if (titolo.toLowerCase().equals("elimina")) {
            addButton.setStyle("-fx-background-color: #DD4B39;-fx-text-fill:#FFFFFF;-fx-font-weight: bold;");
        } else if (titolo.toLowerCase().equals("modifica")) {
            addButton.setStyle("-fx-background-color: #00BFFF; -fx-text-fill:#FFFFFF;-fx-font-weight: bold;");
        }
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
                    ColumnTableUtenti riga = ButtonCellRow.this.getTableView().getItems().get(ButtonCellRow.this.getIndex());
                    int id = riga.getColumn_id();
                    // Rows with an id of zero or below send nothing.
                    if (id > 0) {
                        // The lists are parallel: entry i of each, together with row i of tipo_ins
                        // and valore, describes statement i. Both arrays therefore have two rows,
                        // one for each delete.
                        List<String> tipoSQL = new ArrayList<>();
                        List<String> strSQL = new ArrayList<>();
                        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
                        List<Boolean> lastID = new ArrayList<>();
                        String testo = "";
                        String data_select = "";
                        String[][] tipo_ins = null;
                        String[][] valore = null;
                        tipo_ins = new String[2][1];
                        valore = new String[2][1];
                        Admin_utentiController adminController = new Admin_utentiController();

                        String strJson = "";
                        if (titolo.toLowerCase().equals("elimina")) {

                            lastID.add(false);
                            strSQL.add("DELETE FROM gen_utenti WHERE id=" + id);
                            tipoSQL.add("delete");
                            lenghtBidimensionalArray.add(0);
                            tipo_ins[0][0] = "";
                            valore[0][0] = "";

                            // The user's rows in gen_utenti_conf are removed in the same request,
                            // after the gen_utenti row.
                            lastID.add(false);
                            strSQL.add("DELETE FROM gen_utenti_conf WHERE id_utente=" + id);
                            tipoSQL.add("delete");
                            lenghtBidimensionalArray.add(0);
                            tipo_ins[1][0] = "";
                            valore[1][0] = "";

                            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                            // The request text is the "dbInteraction#@" prefix followed by the
                            // JSON, and the reply comes back as one string.
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

                            // Any reply containing "#ERR:" counts as a failure, and the reply is
                            // shown unchanged as the alert text.
                            if (!data_select.contains("#ERR:")) {
                                adminController.editText_password.setText("");
                                adminController.editText_utente.setText("");
                                adminController.chk_admin.setSelected(false);
                                adminController.flag_modifica = false;
                                adminController.id_row = 0;

                                adminController.refreshList();
                                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                            } else {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            }
                        }
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(ButtonCellRow.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        });
    }

    @Override
    protected void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty) {
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setGraphic(paddedButton);
        } else {
            setGraphic(null);
        }
    }
}
