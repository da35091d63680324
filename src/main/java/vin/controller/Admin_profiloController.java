/*
 * Manages the per-user access setup for an administrator. It also changes the password of the
 * administrator's own account. Three linked lists drive it: choosing a user loads that user's
 * companies (rows of gen_utenti_conf), and choosing a company loads its ICQRF links (rows of
 * gen_icqrf_conf joined to the gen_t_icqrf_mxmag catalogue). Every read and write is built as a
 * JSON request by util.makeStringJsonDB and sent to the server through sk1Comm with the
 * "dbInteraction#@" prefix. A reply containing "#ERR:" counts as a failure. Add and delete actions
 * write first and then reload the affected list, so the lists always show what the server holds.
 */
package vin.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXPasswordField;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableIDescrizione;

import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.toast;
import static vin.controller.FXMLDocumentController.util;

/**
 * Holds no server state of its own. The address, port, request builder, JSON parser and toast
 * helper are all the static members imported from FXMLDocumentController, so they must be set up
 * before this view loads.
 */
public class Admin_profiloController implements Initializable {

    /**
     * Root pane that hosts every JFXDialog opened here and the alerts that take a pane argument.
     */
    @FXML
    private StackPane stack;
    /**
     * Only painted, in initialize, with the admin image as an ImagePattern fill.
     */
    @FXML
    private Circle rounde_image;
    /**
     * First level of the cascade. Each item pairs a gen_utenti id with a username.
     */
    @FXML
    private JFXListView<ColumnTableIDescrizione> listview_utenti;
    /**
     * Second level. Each item pairs a gen_utenti_conf row id with the company name stored in that
     * row.
     */
    @FXML
    private JFXListView<ColumnTableIDescrizione> listview_aziende;
    /**
     * Third level. Each item pairs a gen_icqrf_conf row id with a formatted catalogue description.
     */
    @FXML
    private JFXListView<ColumnTableIDescrizione> listview_icqrf;
    /**
     * Read by btnSalvaAction and trimmed before comparison.
     */
    @FXML
    private JFXPasswordField editText_password;
    @FXML
    private JFXPasswordField editText_repassword;

    /**
     * The three backing lists are bound to their list views in initialize. The refresh methods
     * clear and refill these lists in place, never replacing them, so the bindings keep working.
     */
    ObservableList<ColumnTableIDescrizione> lista_utenti = FXCollections.observableArrayList();
    ObservableList<ColumnTableIDescrizione> lista_aziende = FXCollections.observableArrayList();
    ObservableList<ColumnTableIDescrizione> lista_icqrf = FXCollections.observableArrayList();

    /**
     * Builds the choices for the add-company dialog from the database names on the server, not
     * from a table. Any error shows an alert and returns whatever was collected so far, possibly
     * an empty list.
     */
    private ObservableList<String> getListAziende() {
        ObservableList<String> lista = FXCollections.observableArrayList();
        try {
            List<String> strSQL = new ArrayList<>();
            List<String> tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            // One flag per statement, and this request has a single statement.
            lastID.add(false);
            String strJson;
            // A select with no parameter arrays, so null goes in their place.
            strSQL.add("SHOW DATABASES");
            tipoSQL.add("select");
            strJson = util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID, null);
            String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            // A reply carrying the error marker is shown as text and never parsed as JSON.
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        String val = rec.getString("database");
                        // Only names containing "_rp" become choices, with that token removed and
                        // upper-cased; for example "abc_rp" is listed as "ABC".
                        if(val.contains("_rp")){
                            lista.add(val.replace("_rp", "").toUpperCase());
                        }
                    } catch (JSONException ex) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return lista;
            }
        } catch (JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
        return lista;
    }

    /**
     * Loads the catalogue entries for one company, matched on the company name exactly as stored
     * in gen_utenti_conf. Each item carries the catalogue row id, which btnAddICQRFAction later
     * writes into gen_icqrf_conf.
     */
    private ObservableList<ColumnTableIDescrizione> getListICQRF(String azienda) {
        ObservableList<ColumnTableIDescrizione> lista = FXCollections.observableArrayList();
        try {
            List<String> strSQL = new ArrayList<>();
            List<String> tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            lastID.add(false);
            String strJson;
            // The name is placed straight into the SQL text, so it must match the stored azienda
            // value character for character.
            strSQL.add("SELECT id,mx_nmag AS magazzino,icqrf,descrizione,cod_committente FROM gen_t_icqrf_mxmag WHERE azienda='" + azienda + "'");
            tipoSQL.add("select");
            strJson = util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID, null);
            String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);

                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        String icqrf = rec.getString("icqrf");
                        String descrizione = rec.getString("descrizione");
                        String cod_committente = rec.getString("cod_committente");
                        int id = rec.getInt("id");
                        int magazzino = rec.getInt("magazzino");
                        // Builds the same label format as refreshListICQRF; for example
                        // descrizione "Cantina", icqrf "IT1", magazzino 4 and cod_committente "C9"
                        // give "Cantina - IT1(4) C9". The duplicate check in btnAddICQRFAction
                        // relies on both formats matching.
                        lista.add(new ColumnTableIDescrizione(id,descrizione + " - " + icqrf + "(" + magazzino + ") " + cod_committente));
                    } catch (JSONException ex) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
        return lista;
    }

    /**
     * Opens a picker of server companies for the selected user and links the chosen one to that
     * user. Nothing happens when no user is selected.
     */
    @FXML
    void btnAddAziendaAction(ActionEvent event) {
        ColumnTableIDescrizione li = listview_utenti.getSelectionModel().getSelectedItem();
        if(li != null){
            JFXDialogLayout dialogLayout = new JFXDialogLayout();
            JFXListView<String> lista = new JFXListView<>();
            ObservableList<String> listas = FXCollections.observableArrayList();
            // The empty list created above is replaced by the fetched one before it is bound.
            listas = getListAziende();
            lista.setItems(listas);
            dialogLayout.setHeading(new Text("AZIENDE"));
            dialogLayout.setBody(lista);
            JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
            JFXButton btn = new JFXButton("SELEZIONA");
            btn.setStyle("-fx-background-color: #00BFFF;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");
            btn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // With no selection, pressing SELEZIONA does nothing and the dialog stays
                    // open.
                    String aza = lista.getSelectionModel().getSelectedItem();
                    if (aza != null && !aza.equals("")) {
                        try {
                            // Duplicate check against the user's current companies ignores case;
                            // stored "abc" and picked "ABC" count as the same company and stop the
                            // insert.
                            for(int i = 0; i < lista_aziende.size(); i++){
                                if(lista_aziende.get(i).getColumn_descrizione().toUpperCase().equals(aza.toUpperCase())){
                                    toast.startToast("Azienda già presente in lista", "ERRORE", "ERRORE");
                                    return;
                                }
                            }
                            // The user id is read again from the live selection rather than from
                            // li, so it reflects whatever user is selected when the button is
                            // pressed.
                            insertRecordAzienda(listview_utenti.getSelectionModel().getSelectedItem().getColumn_idvasca(),aza);
                            // Reloads the company list after the write, so the new row appears
                            // with its server id, which later deletes need.
                            refreshListAziende(listview_utenti.getSelectionModel().getSelectedItem().getColumn_idvasca());
                            // Also reached when the server rejects the insert, because
                            // insertRecordAzienda reports that with an alert instead of throwing.
                            // Only a duplicate or a JSONException keeps the dialog open.
                            dialog.close();
                        } catch (JSONException ex) {
                            Logger.getLogger(Admin_profiloController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            });
            btn.setPadding(new Insets(5));
            JFXButton btn2 = new JFXButton("ANNULLA");
            btn2.setPadding(new Insets(5));
            btn2.setStyle("-fx-background-color: #DD4B39;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");
            btn2.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    dialog.close();
                }
            });
            HBox actionsBox = new HBox();
            actionsBox.getChildren().add(btn);
            actionsBox.getChildren().add(btn2);
            actionsBox.setSpacing(5);
            dialogLayout.setActions(actionsBox);
            // Sets the same stack pane the constructor received as the dialog's container before
            // it is shown.
            dialog.setDialogContainer(stack);
            dialog.show(); 
        }
    }

    /**
     * Inserts one gen_utenti_conf row linking a user to a company through a parameterised
     * statement. The result is reported by toast or alert; only a JSONException from building the
     * request propagates to the caller.
     */
    private void insertRecordAzienda(int id_utente,String azienda) throws JSONException {
        List<String> tipo = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        // The arrays are one row by six slots, but only the first three slots are filled, one per
        // "?" placeholder.
        String[][] tipo_ins = new String[1][6];
        String[][] valore = new String[1][6];
        List<Boolean> last_ID = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        // Tells the request builder how many slots of row 0 are used, matching the three
        // placeholders.
        lenghtBidimensionalArray.add(3);
        last_ID.add(false);
        tipo_ins[0][0] = "int";
        tipo_ins[0][1] = "string";
        tipo_ins[0][2] = "string";
        valore[0][0] = String.valueOf(id_utente);
        valore[0][1] = azienda;
        // sotto_az is always written as "1" for links made here.
        valore[0][2] = "1";
        tipo.add("insert");
        strSQL.add("INSERT INTO gen_utenti_conf (id_utente,azienda,sotto_az)" + "VALUES(?,?,?)");
        last_ID = new ArrayList<>();
        last_ID.add(false);
        // Writes pass "ON" together with the type and value arrays, while selects in this class
        // pass "OFF" and nulls.
        String str = util.makeStringJsonDB("ON",tipo, strSQL, tipo_ins,valore, last_ID,lenghtBidimensionalArray);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            toast.startToast("Utente inserito", "SUCCESSO", "SUCCESSO");
        } else {
            util.alertWindow(stack, data_select, "ERRORE", "ERRORE");
        }
    }

    /**
     * Inserts one gen_icqrf_conf row. The first argument is the gen_utenti_conf row id of the
     * company and the second is the gen_t_icqrf_mxmag catalogue id.
     */
    private void insertRecordICQRF(int id_utenticonf,int id_genicqrfconf) throws JSONException {
        List<String> tipo = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        String[][] tipo_ins = new String[1][6];
        String[][] valore = new String[1][6];
        List<Boolean> last_ID = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        // Two used slots, matching the two placeholders and the two filled entries of row 0.
        lenghtBidimensionalArray.add(2);
        last_ID.add(false);
        tipo_ins[0][0] = "int";
        tipo_ins[0][1] = "int";
        valore[0][0] = String.valueOf(id_utenticonf);
        valore[0][1] = String.valueOf(id_genicqrfconf);
        tipo.add("insert");
        strSQL.add("INSERT INTO gen_icqrf_conf (id_genutenticonf,id_genicqrf) VALUES(?,?)");
        last_ID = new ArrayList<>();
        last_ID.add(false);
        String str = util.makeStringJsonDB("ON",tipo, strSQL, tipo_ins,valore, last_ID,lenghtBidimensionalArray);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            toast.startToast("ICQRF inserito", "SUCCESSO", "SUCCESSO");
        } else {
            util.alertWindow(stack, data_select, "ERRORE", "ERRORE");
        }
    }

    /**
     * Asks for confirmation and then removes the selected company link of the selected user along
     * with its ICQRF links. Both a user and a company must be selected, or nothing opens.
     */
    @FXML
    void btnDeleteAziendaAction(ActionEvent event) {
        ColumnTableIDescrizione li = listview_utenti.getSelectionModel().getSelectedItem();
        ColumnTableIDescrizione li2 = listview_aziende.getSelectionModel().getSelectedItem();
        if(li!=null && li2 != null){
            JFXDialogLayout dialogLayout = new JFXDialogLayout();
            dialogLayout.setHeading(new Text("Elimina"));
            dialogLayout.setBody(new Text("Sicuro di eliminare il record selezionato ?"));
            JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
            dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");
            JFXButton btn = new JFXButton("SI");
            btn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    try {
                        // The first argument is the gen_utenti_conf row id to delete and the
                        // second is the user id. Both are read from the live selections when SI is
                        // pressed.
                        elimina(listview_aziende.getSelectionModel().getSelectedItem().getColumn_idvasca(),listview_utenti.getSelectionModel().getSelectedItem().getColumn_idvasca());
                        // Clearing first is harmless because the company listener ignores a null
                        // selection, so no ICQRF reload runs for the removed row.
                        listview_aziende.getSelectionModel().clearSelection();
                        refreshListAziende(listview_utenti.getSelectionModel().getSelectedItem().getColumn_idvasca());
                        // The ICQRF rows shown belonged to the deleted company, so they are
                        // dropped without querying again.
                        lista_icqrf.clear();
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
            btn.setPadding(new Insets(5));
            btn2.setPadding(new Insets(5));
            btn.setStyle("-fx-background-color: #DD4B39;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");
            btn2.setStyle("-fx-background-color: #00BFFF;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");
            HBox actionsBox = new HBox();
            actionsBox.getChildren().add(btn);
            actionsBox.getChildren().add(btn2);
            actionsBox.setSpacing(5);
            dialogLayout.setActions(actionsBox);
            dialog.setDialogContainer(stack);
            dialog.show();
        }
    }
    
    /**
     * Sends two deletes in one request: the gen_utenti_conf row itself, then every gen_icqrf_conf
     * row whose id_genutenticonf points to it. One toast or alert covers both.
     */
    private void elimina(int id,int id_utente) throws JSONException{
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore   = null;

        // One parameter row per statement. Each row holds an empty string and has a used length of
        // 0, because neither delete has placeholders.
        tipo_ins    = new String[2][1];
        valore      = new String[2][1];
        String strJson;

        lastID.add(false);
        strSQL.add("DELETE FROM gen_utenti_conf WHERE id=" + id);
        tipoSQL.add("delete");
        lenghtBidimensionalArray.add(0);
        tipo_ins[0-0][0] = "";
        valore[0-0][0] = "";
        lastID.add(false);
        // Keyed on the same id as the first delete, so the removed link leaves no ICQRF rows
        // pointing to it.
        strSQL.add("DELETE FROM gen_icqrf_conf WHERE id_genutenticonf=" + id);
        tipoSQL.add("delete");
        lenghtBidimensionalArray.add(0);
        tipo_ins[1][0] = "";
        valore[1][0] = "";
                
        // The lastID, strSQL, tipoSQL and lengths lists each hold two entries by now, one per
        // statement, in the same order.
        strJson = util.makeStringJsonDB("ON",tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
           toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        } else {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE","", data_select);
        }
    }
    
    /**
     * Deletes a single gen_icqrf_conf row by its own id, the id that refreshListICQRF stores in
     * each item.
     */
    private void eliminaICQRF(int id) throws JSONException{
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore   = null;

        // A single statement without placeholders, so the one parameter row has a used length of
        // 0.
        tipo_ins    = new String[1][1];
        valore      = new String[1][1];
        String strJson;

        lastID.add(false);
        strSQL.add("DELETE FROM gen_icqrf_conf WHERE id=" + id);
        tipoSQL.add("delete");
        lenghtBidimensionalArray.add(0);
        tipo_ins[0-0][0] = "";
        valore[0-0][0] = "";
        
        strJson = util.makeStringJsonDB("ON",tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
           toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        } else {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE","", data_select);
        }
    }

    /**
     * Reloads the users from the server and empties both dependent lists, since no user is
     * selected afterwards.
     */
    @FXML
    void btnRefreshUtentiAction(ActionEvent event) throws JSONException {
        // Cleared before the reload; the user listener skips null, so this triggers no company
        // query.
        listview_utenti.getSelectionModel().clearSelection();
        refreshListUtenti();
        // Emptying the backing lists, rather than querying again, is enough because no user or
        // company is selected.
        lista_aziende.clear();
        listview_icqrf.getSelectionModel().clearSelection();
        lista_icqrf.clear();
    }

    /**
     * Opens a picker of catalogue entries for the selected company and links the chosen entry to
     * it. Nothing happens when no company is selected.
     */
    @FXML
    void btnAddICQRFAction(ActionEvent event) {
        ColumnTableIDescrizione li = listview_aziende.getSelectionModel().getSelectedItem();
        if(li != null){
            JFXDialogLayout dialogLayout = new JFXDialogLayout();
            JFXListView<ColumnTableIDescrizione> lista = new JFXListView<>();
            ObservableList<ColumnTableIDescrizione> listas = FXCollections.observableArrayList();
            // The company's display text is the raw azienda column, which is used as the filter
            // for gen_t_icqrf_mxmag.
            listas = getListICQRF(li.getColumn_descrizione());
            lista.setItems(listas);
            dialogLayout.setHeading(new Text("ICQRF"));
            dialogLayout.setBody(lista);
            // Cells show the description text instead of the item's toString.
            lista.setCellFactory(new Callback<ListView<ColumnTableIDescrizione>, ListCell<ColumnTableIDescrizione>>() {
                @Override 
                public ListCell<ColumnTableIDescrizione> call(ListView<ColumnTableIDescrizione> listView) {
                    ListCell<ColumnTableIDescrizione> cell = new ListCell<ColumnTableIDescrizione>() {
                        @Override
                        protected void updateItem(ColumnTableIDescrizione item, boolean empty) {
                            super.updateItem(item, empty);

                            if (item != null) {
                                setText(item.getColumn_descrizione());
                            }
                        }
                    };
                    return cell;
                }
            });
            JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
            JFXButton btn = new JFXButton("SELEZIONA");
            btn.setStyle("-fx-background-color: #00BFFF;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");
            btn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    ColumnTableIDescrizione aza = lista.getSelectionModel().getSelectedItem();
                    // With no selection, pressing SELEZIONA does nothing and the dialog stays
                    // open.
                    if (aza != null && !aza.equals("")) {
                        try {
                            // Unlike the company check, this comparison is case-sensitive and only
                            // trims spaces, so it depends on both lists using the same label
                            // format.
                            for(int i = 0; i < lista_icqrf.size(); i++){
                                if(lista_icqrf.get(i).getColumn_descrizione().trim().equals(aza.getColumn_descrizione().trim())){
                                    toast.startToast("ICQRF già presente in lista", "ERRORE", "ERRORE");
                                    return;
                                }
                            }
                            // li was captured when the dialog opened, so the link goes to that
                            // company even if the selection changes while the dialog is open.
                            insertRecordICQRF(li.getColumn_idvasca(),aza.getColumn_idvasca());
                            // Reloads by the company's gen_utenti_conf id, the same key the insert
                            // used.
                            refreshListICQRF(li.getColumn_idvasca());
                            dialog.close();
                        } catch (JSONException ex) {
                            Logger.getLogger(Admin_profiloController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            });
            btn.setPadding(new Insets(5));
            JFXButton btn2 = new JFXButton("ANNULLA");
            btn2.setPadding(new Insets(5));
            btn2.setStyle("-fx-background-color: #DD4B39;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");
            btn2.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    dialog.close();
                }
            });
            HBox actionsBox = new HBox();
            actionsBox.getChildren().add(btn);
            actionsBox.getChildren().add(btn2);
            actionsBox.setSpacing(5);
            dialogLayout.setActions(actionsBox);
            dialog.setDialogContainer(stack);
            dialog.show(); 
        }
    }

    /**
     * Asks for confirmation, then deletes the selected ICQRF link. A user, a company and an ICQRF
     * entry must all be selected, or nothing opens.
     */
    @FXML
    void btnDeleteICQRFAction(ActionEvent event) {
        ColumnTableIDescrizione li = listview_utenti.getSelectionModel().getSelectedItem();
        ColumnTableIDescrizione li2 = listview_aziende.getSelectionModel().getSelectedItem();
        ColumnTableIDescrizione li3 = listview_icqrf.getSelectionModel().getSelectedItem();
        if(li!=null && li2 != null && li3 != null){
            JFXDialogLayout dialogLayout = new JFXDialogLayout();
            dialogLayout.setHeading(new Text("Elimina"));
            dialogLayout.setBody(new Text("Sicuro di eliminare il record selezionato ?"));
            JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
            dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");
            JFXButton btn = new JFXButton("SI");
            btn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    try {
                        // li3 and li2 were captured when the dialog opened, so the delete and the
                        // reload target those rows even if the selection has changed since.
                        eliminaICQRF(li3.getColumn_idvasca());
                        refreshListICQRF(li2.getColumn_idvasca());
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
            btn.setPadding(new Insets(5));
            btn2.setPadding(new Insets(5));
            btn.setStyle("-fx-background-color: #DD4B39;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");
            btn2.setStyle("-fx-background-color: #00BFFF;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");
            HBox actionsBox = new HBox();
            actionsBox.getChildren().add(btn);
            actionsBox.getChildren().add(btn2);
            actionsBox.setSpacing(5);
            dialogLayout.setActions(actionsBox);
            dialog.setDialogContainer(stack);
            dialog.show();
        }
    }

    /**
     * Changes the password of the fixed administrator account when both fields are filled and
     * match after trimming.
     */
    @FXML
    void btnSalvaAction(ActionEvent event) throws JSONException {
        String password = editText_password.getText().trim();
        String repassword = editText_repassword.getText().trim();
        // If either field is blank after trimming, the method returns without any message.
        if(!password.equals("") && !repassword.equals("") ){
            if(password.equals(repassword)){
                List<String> tipo = new ArrayList<>();
                List<String> strSQL = new ArrayList<>();
                String[][] tipo_ins = new String[1][6];
                String[][] valore = new String[1][6];
                List<Boolean> last_ID = new ArrayList<>();
                List<Integer> lenghtBidimensionalArray = new ArrayList<>();

                last_ID.add(false);
                // password is passed as a bound parameter
                lenghtBidimensionalArray.add(1);
                tipo_ins[0][0] = "string";
                valore[0][0] = password;
                tipo.add("update");
                // Always targets the administrator account that refreshListUtenti hides from the
                // user list, never the selected user.
                strSQL.add("UPDATE gen_utenti SET password=? "
                        + "WHERE username='adminwbs'"
                );
                String str = util.makeStringJsonDB("ON",tipo, strSQL, tipo_ins,valore, last_ID, lenghtBidimensionalArray);
                String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
                if (!data_select.contains("#ERR:")) {
                   toast.startToast("Operazione correttamente eseguita.", "SUCCESSO", "SUCCESSO");
                } else {
                    // The fields are not cleared on either outcome, so the typed values stay on
                    // screen.
                    util.alertWindow(stack, data_select, "ERRORE", "ERRORE");
                }
            }else{
                toast.startToast("Password non uguale alla RePassword", "ERRORE", "ERRORE");
            }
        }
    }

    /**
     * Binds each list view to its backing list and attaches the selection listeners that drive the
     * cascade, then loads the users. A JSONException during the first load is only logged.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try{
            // Loaded as a resource path from the application classpath.
            Image im = new Image("/vin/images/admin.png");
            rounde_image.setFill(new ImagePattern(im));
            listview_utenti.setItems(lista_utenti);
            listview_aziende.setItems(lista_aziende);
            listview_icqrf.setItems(lista_icqrf);
            // Selecting a user reloads that user's companies and empties the ICQRF level, whose
            // rows belonged to the previous company.
            listview_utenti.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ColumnTableIDescrizione>() {
                @Override
                public void changed(ObservableValue<? extends ColumnTableIDescrizione> observable, ColumnTableIDescrizione oldValue, ColumnTableIDescrizione newValue) {
                    if(newValue != null){
                        try {
                            refreshListAziende(newValue.getColumn_idvasca());
                            listview_icqrf.getSelectionModel().clearSelection();
                            lista_icqrf.clear();
                        } catch (JSONException ex) {
                            Logger.getLogger(Admin_profiloController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }       
                }
            });
            // Selecting a company reloads its ICQRF links. A null selection, from clearing or from
            // a list reload, is ignored.
            listview_aziende.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ColumnTableIDescrizione>() {
                @Override
                public void changed(ObservableValue<? extends ColumnTableIDescrizione> observable, ColumnTableIDescrizione oldValue, ColumnTableIDescrizione newValue) {
                    if(newValue != null){
                        try {
                            // The list is emptied before the query, so a failed reload leaves it
                            // empty rather than showing the previous company's rows.
                            listview_icqrf.getSelectionModel().clearSelection();
                            lista_icqrf.clear();
                            refreshListICQRF(newValue.getColumn_idvasca());
                        } catch (JSONException ex) {
                            Logger.getLogger(Admin_profiloController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }       
                }
            });
            
            // Runs last so the listeners and bindings are in place before the first rows arrive.
            refreshListUtenti();
        } catch (JSONException ex) {
            Logger.getLogger(Admin_profiloController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Refills the company level for one user. The argument is a gen_utenti id, and each item gets
     * the gen_utenti_conf row id and the company name.
     */
    public void refreshListAziende(int id) throws JSONException{
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";
        lastID.add(false);
        strSQL.add("SELECT id,azienda FROM gen_utenti_conf WHERE id_utente=" + id);
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);
        String strJson = util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            // The list is cleared only after a successful reply, so on an error marker the old
            // contents stay.
            lista_aziende.clear();
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_aziende.add(new ColumnTableIDescrizione(rec.getInt("id"),rec.getString("azienda")));
                } catch (JSONException ex) {
                    // A bad record shows an alert and stops the loop, leaving the rows read so far
                    // in the list and skipping the final refresh.
                    util.alertWindow(stack, ex.toString(), "ERRORE", "ERRORE");
                    return;
                }
            }
            // Forces cells to redraw after the items have been replaced.
            listview_aziende.refresh();
        } else {
            util.alertWindow(stack, data_select, "ERRORE", "ERRORE");
        }
    }
    
    /**
     * Refills the ICQRF level for one company. The argument is a gen_utenti_conf row id, and each
     * item gets the gen_icqrf_conf row id, which eliminaICQRF deletes by.
     */
    public void refreshListICQRF(int id) throws JSONException{
        // Cleared up front, even when the query fails, so no stale selection points to a row that
        // may disappear.
        listview_icqrf.getSelectionModel().clearSelection();
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str;
        String data_select = "";
        lastID.add(false);
        // The link table supplies the id, and the joined catalogue row supplies the text fields
        // used in the label.
        str = "SELECT a.id,b.descrizione,b.icqrf,b.mx_nmag AS magazzino,b.cod_committente FROM gen_icqrf_conf AS a "
                + "LEFT JOIN gen_t_icqrf_mxmag AS b ON a.id_genicqrf=b.id "
                + "WHERE id_genutenticonf=" + id;        
        strSQL.add(str);
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);
        String strJson = util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            lista_icqrf.clear();
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // Same label format as getListICQRF, so an entry picked in the add dialog can
                    // be matched against rows already linked.
                    String descrizione = rec.getString("descrizione") + " - " + rec.getString("icqrf") + "(" + rec.getInt("magazzino") + ") " + rec.getString("cod_committente");
                    lista_icqrf.add(new ColumnTableIDescrizione(rec.getInt("id"),descrizione));
                } catch (JSONException ex) {
                    util.alertWindow(stack, ex.toString(), "ERRORE", "ERRORE");
                    return;
                }
            }
            listview_icqrf.refresh();
        } else {
            util.alertWindow(stack, data_select, "ERRORE", "ERRORE");
        }
    }
    
    /**
     * Refills the user level from gen_utenti. The password column is fetched, but only the id and
     * username go into the items.
     */
    public void refreshListUtenti() throws JSONException{
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";
        lastID.add(false);
        strSQL.add("SELECT username,password,administrator,id FROM gen_utenti");
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);
        String strJson = util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            lista_utenti.clear();
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // Maps the administrator column to a boolean, treating only the value 1 as
                    // true.
                    int admin = rec.getInt("administrator");
                    boolean administrator = false;
                    if(admin == 1){
                        administrator = true;
                    }
                    // The administrator account is compared in lower case and left out, so it can
                    // never be picked and given companies here. Its password is handled only by
                    // btnSalvaAction.
                    if(!rec.getString("username").toLowerCase().equals("adminwbs")){
                        lista_utenti.add(new ColumnTableIDescrizione(rec.getInt("id"),rec.getString("username")));
                    }
                } catch (JSONException ex) {
                    // Stops at the first bad record, keeping the users added so far and skipping
                    // the refresh.
                    util.alertWindow(stack, ex.toString(), "ERRORE", "ERRORE");
                    return;
                }
            }
            listview_utenti.refresh();
        } else {
            // On an error marker the previous user list stays unchanged, because it is cleared
            // only on success.
            util.alertWindow(stack, data_select, "ERRORE", "ERRORE");
        }
    }
}
