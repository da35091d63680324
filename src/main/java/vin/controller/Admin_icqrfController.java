/*
 * Maintains the rows of the gen_t_icqrf_mxmag table from a JavaFX admin screen. Each row ties a
 * company, a sub-company id, a warehouse id, an ICQRF code, a description and a customer code
 * together. Every read and write is sent through FXMLDocumentController.sk1Comm as a
 * "command#@payload" string to GLOBAL_IP:GLOBAL_PORT, and any reply containing "#ERR:" counts as a
 * failure. Choosing a company fills the sub-company list, and choosing a sub-company then fills
 * the warehouse and customer lists, through listeners that initialize installs. Saving runs a
 * duplicate check before inserting, deleting needs a confirmation from the row's button, and both
 * then reset the form and reload the table.
 */
package vin.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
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
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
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

import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableICQRF;
import vin.Class.ColumnTableIDescrizione;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellStringLotto;

/**
 * Controller for the ICQRF form. The observable lists below are bound to the table and combo boxes
 * in initialize, so every fill method only has to clear and add items for the views to update.
 */
public class Admin_icqrfController implements Initializable {

    @FXML
    private StackPane stack;
    @FXML
    private Circle rounde_image;
    @FXML
    private JFXTextField editText_descrizione;
    @FXML
    private JFXComboBox<String> cmbx_azienda;
    @FXML
    private JFXComboBox<ColumnTableIDescrizione> cmbx_sottoaz;
    @FXML
    private JFXComboBox<ColumnTableIDescrizione> cmbx_magazzino;
    @FXML
    private JFXTextField editText_icqrf;
    @FXML
    private JFXComboBox<CodiceDescrizione> cmbx_codcommittente;
    @FXML
    private TableView<ColumnTableICQRF> table;
    @FXML
    private TableColumn<ColumnTableICQRF, String> column_descrizione;
    @FXML
    private TableColumn<ColumnTableICQRF, String> column_azienda;
    @FXML
    private TableColumn<ColumnTableICQRF, String> column_sottoaz;
    @FXML
    private TableColumn<ColumnTableICQRF, String> column_magazzino;
    @FXML
    private TableColumn<ColumnTableICQRF, String> column_icqrf;
    @FXML
    private TableColumn<ColumnTableICQRF, String> column_committente;
    @FXML
    private TableColumn<ColumnTableICQRF, Boolean> column_elimina;
    @FXML
    private TableColumn<ColumnTableICQRF, Integer> column_id;

    /**
     * lista backs the table; the other four lists back the company, sub-company, customer and
     * warehouse combo boxes, in that order of declaration.
     */
    ObservableList<ColumnTableICQRF> lista = FXCollections.observableArrayList();
    ObservableList<String> lista_azienda = FXCollections.observableArrayList();
    ObservableList<ColumnTableIDescrizione> lista_sottoaz = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_codcommittente = FXCollections.observableArrayList();
    ObservableList<ColumnTableIDescrizione> lista_magazzino = FXCollections.observableArrayList();

    /**
     * resetta sets these back to false and 0; no other shown code changes them.
     */
    public boolean flag_modifica=false;
    public int id_row=0;

    @FXML
    void btnResettaAction(ActionEvent event) {
        // Clears every field and reloads the company list, with no server write.
        resetta();
    }

    // Escapes backslashes and single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Backslashes are doubled and single quotes are doubled, so O'Neil\ becomes O''Neil\\
        // inside the quoted literal; a null input stays null and, when concatenated, becomes the
        // text null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns true when a row already has this company, sub-company and ICQRF code. An error reply
     * shows an alert and returns false, so the caller carries on as if no duplicate existed.
     */
    private boolean checkifexist(String azienda,String sotto_az,String icqrf) throws JSONException {
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";
        // The four lists run in parallel with one entry per statement: here one select, no
        // last-insert-id wanted and 0 bound parameters.
        lastID.add(false);
        strSQL.add("SELECT id FROM gen_t_icqrf_mxmag WHERE azienda='" + escapeSql(azienda) + "' AND icqrf='" + escapeSql(icqrf) + "' AND sotto_az='"+escapeSql(sotto_az)+"' ");
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);
        // The query is a literal string, so the parameter type and value arrays are passed as
        // null.
        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            // Any returned row, whatever its id, means the combination is taken.
            if(arrayJson.length()>0){
                return true;
            }
        } else {
            FXMLDocumentController.util.alertWindow(stack,data_select, "ERRORE", "ERRORE");
        }
        return false;
    }


    @FXML
    void btnSalvaAction(ActionEvent event) throws JSONException {
        // Trimming makes a field holding only spaces count as empty in the check below.
        String descrizione=editText_descrizione.getText().trim();
        String icqrf=editText_icqrf.getText().trim();
        String cod_comm="";

        String azienda=cmbx_azienda.getSelectionModel().getSelectedItem();
        String sotto_az="";
        String magazzino="";

        // rt is reused for both combo boxes; magazzino stays "" when no warehouse is chosen.
        ColumnTableIDescrizione rt=cmbx_magazzino.getSelectionModel().getSelectedItem();
        if(rt!=null){
            magazzino=rt.getColumn_idvasca()+"";
        }
        rt=cmbx_sottoaz.getSelectionModel().getSelectedItem();
        // Id 0 belongs to the blank placeholder that fillSottoAz always puts first, so choosing it
        // counts as no sub-company.
        if(rt!=null && rt.getColumn_idvasca()!=0){
            // The sub-company is stored by its numeric id, as the listener on cmbx_sottoaz uses it.
            sotto_az=rt.getColumn_idvasca()+"";
        }
        CodiceDescrizione res=cmbx_codcommittente.getSelectionModel().getSelectedItem();
        if(res!=null){
            cod_comm=res.getCodice();
        }

        // Company, sub-company and ICQRF code are required, and a missing one ends the save with
        // no message; description, customer code and warehouse may be empty.
        if(azienda == null || azienda.equals("") || sotto_az.equals("") || icqrf.equals("")){
            return;
        }

        // The uniqueness key is company + sub-company + ICQRF code; description, warehouse and
        // customer are not part of it.
        if(checkifexist(azienda,sotto_az,icqrf)){
            FXMLDocumentController.util.alertWindow(stack,"Configurazione già presente in tabella.", "ERRORE", "ERRORE");
            return;
        }

        List<String> tipo = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        // One row of six bound parameters, matching the six ? placeholders in the INSERT below in
        // the same order; lenghtBidimensionalArray carries that count, 6.
        String[][] tipo_ins = new String[1][6];
        String[][] valore = new String[1][6];
        List<Boolean> last_ID = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        lenghtBidimensionalArray.add(6);
        last_ID.add(false);
        tipo_ins[0][0] = "string";
        tipo_ins[0][1] = "string";
        tipo_ins[0][2] = "string";
        tipo_ins[0][3] = "string";
        tipo_ins[0][4] = "string";
        // Only the sixth value, mx_nmag, is declared as int; it is sent as the decimal string of
        // the warehouse id.
        tipo_ins[0][5] = "int";

        valore[0][0] = azienda;
        valore[0][1] = sotto_az;
        valore[0][2] = descrizione;
        valore[0][3] = icqrf;
        valore[0][4] = cod_comm;
        valore[0][5] = magazzino;

        tipo.add("insert");
        strSQL.add("INSERT INTO gen_t_icqrf_mxmag (azienda,sotto_az,descrizione,icqrf,cod_committente,mx_nmag) VALUES(?,?,?,?,?,?)");

        // In this file, statements that write (insert, delete) use "ON" and the selects use "OFF".
        String str = FXMLDocumentController.util.makeStringJsonDB("ON", tipo, strSQL, tipo_ins, valore, last_ID, lenghtBidimensionalArray);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            // The form is reset first and the table reloaded after it, so the new row shows up in
            // the table once the fields are empty.
            resetta();
            refreshList();
            FXMLDocumentController.toast.startToast("Operazione correttamente eseguita.","SUCCESSO","SUCCESSO");
        } else {
            FXMLDocumentController.util.alertWindow(stack,data_select, "ERRORE", "ERRORE");
        }
    }

    /**
     * Empties the form for a new entry. Clearing the company selection fires the company listener
     * with null, which empties the warehouse list. The dependent lists are then cleared by hand,
     * and the company list is rebuilt from the server.
     */
    public void resetta(){
        editText_descrizione.setText("");
        editText_icqrf.setText("");
        cmbx_azienda.getSelectionModel().clearSelection();
        cmbx_codcommittente.getSelectionModel().clearSelection();
        cmbx_magazzino.getSelectionModel().clearSelection();
        cmbx_sottoaz.getSelectionModel().clearSelection();
        // These lists belong to the company that was chosen before, so they are dropped rather
        // than left stale.
        lista_codcommittente.clear();
        lista_magazzino.clear();
        lista_sottoaz.clear();
        fillAzienda();
        flag_modifica=false;
        id_row=0;
    }

    /**
     * Builds the company list from the server's database names. Only names containing "_rp" are
     * kept, with that text removed and the rest upper-cased, so a database named acme_rp shows as
     * ACME.
     */
    private void fillAzienda(){
        try{
            lista_azienda.clear();
            // A blank first entry lets the user pick no company; the company listener then skips
            // the server request.
            lista_azienda.add("");

            List<String> strSQL = new ArrayList<>();
            List<String> tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            lastID.add(false);

            strSQL.add("SHOW DATABASES");
            tipoSQL.add("select");

            // With no bound parameters, the length list is passed as null here, whereas the other
            // selects pass a list holding 0.
            String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        String val=rec.getString("database");
                        // replace removes every "_rp" in the name, not only a suffix.
                        if (val.contains("_rp")) {
                            lista_azienda.add(val.replace("_rp","").toUpperCase());
                        }
                    } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                    }
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
            }
        }
        catch(JSONException ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }

    /**
     * Loads the warehouses for a company and sub-company id through the mxSelectMag command,
     * keeping the int "codice" and the "descrizione". An error reply leaves the list empty without
     * an alert, and a malformed record throws to the calling listener, which logs it.
     */
    private void fillMagazzino(String azienda,String sotto_az) throws JSONException {
        lista_magazzino.clear();
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"mxSelectMag#@"+azienda+"#@"+sotto_az);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                lista_magazzino.add(new ColumnTableIDescrizione(rec.getInt("codice"),rec.getString("descrizione")));
            }
        }
    }

    /**
     * Rebuilds the sub-company list for a company, always starting with the placeholder (0, ""). A
     * reply of exactly "[]" adds a single entry with id 1 and text "1", so a company without
     * sub-companies can still be saved with sub-company 1.
     */
    private void fillSottoAz(String azienda){
        try {
            lista_sottoaz.clear();
            lista_sottoaz.add(new ColumnTableIDescrizione( 0, ""));
            // The blank company entry skips the request, leaving only the placeholder.
            if(!azienda.equals("")){
                String data_select_m = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mxGetSottoAzie#@"+azienda);
                if (!data_select_m.contains("#ERR:")) {
                    if(!data_select_m.equals("[]")){
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select_m);
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                lista_sottoaz.add(new ColumnTableIDescrizione(rec.getInt("id_sottoaz"),rec.getString("descr_sottoaz")));
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                            }
                        }
                    }
                    else if(data_select_m.equals("[]")){
                        lista_sottoaz.add(new ColumnTableIDescrizione( 1, "1"));
                    }

                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",data_select_m);
                }
            }
        }catch(Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }

    /**
     * Loads the customer-code list through the mxSelectCli command. The payload is
     * {"testata":[{"text":""}],"corpo":[{"tipo":"F"}]}, followed by the company and the
     * sub-company id. A blank first entry is added only when the reply is not an error; otherwise
     * the list stays empty.
     */
    private void fillFornitoreMexal(String azienda,String sotto_az) throws JSONException {
        lista_codcommittente.clear();

        JSONObject objTestata = new JSONObject();
        objTestata.put("text", "");
        JSONArray arrayTestata = new JSONArray();
        arrayTestata.put(objTestata);

        JSONObject objCorpo = new JSONObject();
        objCorpo.put("tipo","F");
        JSONArray arrayCorpo = new JSONArray();
        arrayCorpo.put(objCorpo);

        JSONObject mainObj = new JSONObject();
        mainObj.put("testata",arrayTestata);
        mainObj.put("corpo",arrayCorpo);


        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mxSelectCli#@"+mainObj.toString()+"#@"+azienda+"#@"+sotto_az);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            lista_codcommittente.add(new CodiceDescrizione("",""));
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // Records that fail to parse are reported one by one, and the rest are still
                    // added.
                    lista_codcommittente.add(new CodiceDescrizione(rec.getString("codice")+"",rec.getString("descrizione")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                }
            }
        }
    }

    /**
     * Wires the screen in a set order: table column bindings, the delete button cell, list
     * bindings, the first table load and the company list, then the cascade listeners and the
     * dropdown cell renderers. An exception anywhere shows one alert in the stack pane and skips
     * every step after it.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        try {
            Image im = new Image("/vin/images/factory.png");
            rounde_image.setFill(new ImagePattern(im));

            // Each property name must match a getter on ColumnTableICQRF; the committente column
            // reads column_codcommittente, not column_committente.
            column_id.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_azienda.setCellValueFactory(new PropertyValueFactory("column_azienda"));
            column_sottoaz.setCellValueFactory(new PropertyValueFactory("column_sottoaz"));
            column_magazzino.setCellValueFactory(new PropertyValueFactory("column_magazzino"));
            column_icqrf.setCellValueFactory(new PropertyValueFactory("column_icqrf"));
            column_committente.setCellValueFactory(new PropertyValueFactory("column_codcommittente"));
            column_descrizione.setCellValueFactory(new PropertyValueFactory("column_descrizione"));

            Callback<TableColumn<ColumnTableICQRF,Boolean>,TableCell<ColumnTableICQRF, Boolean>>booleancellFactory = new Callback<TableColumn<ColumnTableICQRF,Boolean>,TableCell<ColumnTableICQRF, Boolean>>() {
                public TableCell call(TableColumn param) {
                    return new EditingCellBoolean();
                }
            };

            Callback<TableColumn<ColumnTableICQRF, Boolean>, TableCell<ColumnTableICQRF, Boolean>> buttoncellelimina = new Callback<TableColumn<ColumnTableICQRF, Boolean>, TableCell<ColumnTableICQRF, Boolean>>() {
                @Override
                public TableCell call(TableColumn column) {

                    return new ButtonCellRow("ELIMINA");
                }
            };

            Callback<TableColumn<ColumnTableICQRF, String>, TableCell<ColumnTableICQRF, String>> cellFactory = new Callback<TableColumn<ColumnTableICQRF, String>, TableCell<ColumnTableICQRF, String>>() {
                public TableCell call(TableColumn p) {
                    return new EditingCellStringLotto();
                }
            };

            // Only the delete column gets a custom cell; the other columns keep the default text
            // cells.
            column_elimina.setCellFactory( buttoncellelimina );
            table.setItems(lista);
            cmbx_azienda.setItems(lista_azienda);
            cmbx_sottoaz.setItems(lista_sottoaz);
            cmbx_codcommittente.setItems(lista_codcommittente);
            // The table is loaded before the company list, so a failure in refreshList aborts the
            // rest of initialize through the catch below.
            refreshList();

            fillAzienda();

            cmbx_azienda.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    // A null company, which comes from clearSelection or from clearing its list,
                    // empties only the warehouse list; the sub-company and customer lists are left
                    // as they are.
                    if (newValue != null && newValue != null) {
                        try {
                            // fillSottoAz is only called on a real company change, so picking the
                            // same company again does not reload its sub-companies.
                            fillSottoAz(newValue);
                        } catch (Exception ex) {
                            Logger.getLogger(Admin_icqrfController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {
                        lista_magazzino.clear();
                    }
                }
            });

            cmbx_sottoaz.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ColumnTableIDescrizione>() {
                @Override
                public void changed(ObservableValue<? extends ColumnTableIDescrizione> observable, ColumnTableIDescrizione oldValue, ColumnTableIDescrizione newValue) {
                    if (newValue != null && newValue != null) {
                        try {
                            // The company is read from the company combo box, because this
                            // listener only receives the sub-company.
                            String azie=cmbx_azienda.getSelectionModel().getSelectedItem();
                            ColumnTableIDescrizione test=cmbx_sottoaz.getSelectionModel().getSelectedItem();

                            if(test!=null && !azie.equals("")){
                                // Both dependent lists are reloaded for every new sub-company,
                                // using its numeric id as text; the placeholder id 0 is sent as
                                // "0".
                                fillMagazzino(azie,String.valueOf(test.getColumn_idvasca()));
                                fillFornitoreMexal(azie,String.valueOf(test.getColumn_idvasca()));
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(Admin_icqrfController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {
                        lista_magazzino.clear();
                    }
                }
            });

            // The dropdown rows show the description of ColumnTableIDescrizione rather than its
            // toString; the customer and sub-company combo boxes below do the same.
            cmbx_magazzino.setCellFactory(new Callback<ListView<ColumnTableIDescrizione>, ListCell<ColumnTableIDescrizione>>() {
                @Override
                public ListCell<ColumnTableIDescrizione> call(ListView<ColumnTableIDescrizione> lista_magazzino) {
                    ListCell<ColumnTableIDescrizione> cell = new ListCell<ColumnTableIDescrizione>() {
                        @Override
                        protected void updateItem(ColumnTableIDescrizione t, boolean bln) {
                            super.updateItem(t, bln);
                            if (t != null) {
                                setText(t.getColumn_descrizione());
                            }
                        }
                    };
                    return cell;
                }
            });
            cmbx_codcommittente.setCellFactory(new Callback<ListView<CodiceDescrizione>, ListCell<CodiceDescrizione>>() {
                @Override
                public ListCell<CodiceDescrizione> call(ListView<CodiceDescrizione> lista_codcommittente) {
                    ListCell<CodiceDescrizione> cell = new ListCell<CodiceDescrizione>() {
                        @Override
                        protected void updateItem(CodiceDescrizione t, boolean bln) {
                            super.updateItem(t, bln);
                            if (t != null) {
                                setText(t.getDescrizione());
                            }
                        }
                    };
                    return cell;
                }
            });
            cmbx_sottoaz.setCellFactory(new Callback<ListView<ColumnTableIDescrizione>, ListCell<ColumnTableIDescrizione>>() {
                @Override
                public ListCell<ColumnTableIDescrizione> call(ListView<ColumnTableIDescrizione> lista_sottoaz) {
                    ListCell<ColumnTableIDescrizione> cell = new ListCell<ColumnTableIDescrizione>() {
                        @Override
                        protected void updateItem(ColumnTableIDescrizione t, boolean bln) {
                            super.updateItem(t, bln);
                            if (t != null) {
                                setText(t.getColumn_descrizione());
                            }
                        }
                    };
                    return cell;
                }
            });

            // The warehouse list is bound last, after the listeners that fill it are in place.
            cmbx_magazzino.setItems(lista_magazzino);
        }
        catch(Exception ex){
            FXMLDocumentController.util.alertWindow(stack,ex.toString(), "ERRORE", "errore");
        }
    }

    /**
     * Reloads every configuration row from the server. The table list is cleared only after a
     * reply without "#ERR:", so an error reply leaves the old rows on screen. A record that fails
     * to parse stops the loop with an alert, keeping the rows added so far and skipping
     * table.refresh.
     */
    private void refreshList() throws JSONException {
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";
        lastID.add(false);
        // mx_nmag is aliased to magazzino, which is the key the loop reads below.
        strSQL.add("SELECT a.id,a.azienda,a.sotto_az,a.icqrf,a.mx_nmag AS magazzino,a.descrizione,a.cod_committente FROM gen_t_icqrf_mxmag AS a ");
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);
        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            lista.clear();
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    String descrizione = rec.getString("descrizione");
                    String sotto_az = rec.getString("sotto_az");
                    String icqrf = rec.getString("icqrf");
                    String cod_committente = rec.getString("cod_committente");
                    // The warehouse id is read as an int and shown as its decimal string, so the
                    // value 12 is displayed as "12".
                    int magazzino=rec.getInt("magazzino");
                    String azienda=rec.getString("azienda");
                    int id=rec.getInt("id");
                    // The constructor takes its arguments as id, descrizione, azienda, sotto_az,
                    // magazzino, icqrf, cod_committente, an order that differs from the SELECT
                    // column order.
                    lista.add(new ColumnTableICQRF( id, descrizione,azienda, sotto_az,String.valueOf(magazzino), icqrf,cod_committente));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(stack,ex.toString(), "ERRORE", "ERRORE");
                    return;
                }
            }
            table.refresh();
        } else {
            FXMLDocumentController.util.alertWindow(stack,data_select, "ERRORE", "ERRORE");
        }
    }

    /**
     * Table cell holding one action button. The button acts on the row the cell belongs to,
     * whatever row is currently selected in the table.
     */
    public class ButtonCellRow extends TableCell<ColumnTableICQRF, Boolean> {
        /**
         * One button and its padded container are built per cell and reused each time the cell is
         * given another row.
         */
        final JFXButton addButton;
        final StackPane paddedButton = new StackPane();
        /**
         * Holds the screen Y of the last mouse press on the button, set by the pressed handler
         * below.
         */
        final DoubleProperty buttonY = new SimpleDoubleProperty();

        /**
         * The title sets the button's colour and tooltip. Only "elimina", in any letter case, also
         * gets a delete action; "modifica" is only styled.
         */
        public ButtonCellRow( String titolo) {

            addButton = new JFXButton(titolo);
            // For the title ELIMINA this tooltip reads "elimina record".
            addButton.setTooltip(new Tooltip(titolo.toLowerCase() + " record"));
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
                        // The row is taken from the cell itself, so the button acts on the record
                        // it is drawn on, even if another row is selected.
                        ColumnTableICQRF ry = ButtonCellRow.this.getTableRow().getItem();
                        if (ry != null) {
                            int id = ry.getColumn_id();
                            // Rows whose id is 0 or negative do nothing, since no database row is
                            // tied to them.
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

                                if (titolo.toLowerCase().equals("elimina")) {
                                    JFXDialogLayout dialogLayout = new JFXDialogLayout();
                                    dialogLayout.setHeading(new Text("Elimina"));
                                    dialogLayout.setBody(new Text("Sicuro di eliminare il record selezionato ?"));
                                    // The confirmation opens as an overlay inside the stack pane;
                                    // the delete runs only from the SI button.
                                    JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
                                    dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");

                                    JFXButton btn = new JFXButton("SI");
                                    btn.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent event) {
                                            try {
                                                // The id of the row whose button was pressed is
                                                // the one deleted, whatever the selection is now.
                                                int ide = id;
                                                eliminaRecord(ide);
                                                dialog.close();
                                            } catch (Exception ex) {
                                                Logger.getLogger(Admin_utentiController.class.getName()).log(Level.SEVERE, null, ex);
                                            }
                                        }
                                    });
                                    JFXButton btn2 = new JFXButton("NO");
                                    btn2.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent event) {
                                            // NO only closes the dialog, and nothing is sent to
                                            // the server.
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
                                    // The stack pane is set as the dialog container once more
                                    // before showing the dialog.
                                    dialog.setDialogContainer(stack);
                                    dialog.show();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Logger.getLogger(ButtonCellRow.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
        }

        /**
         * Every non-empty row shows the button alone, whatever its Boolean value. The delete
         * column has no value factory here, so that value is null, while emptiness still follows
         * whether the row exists.
         */
        @Override
        protected void updateItem(Boolean t, boolean empty) {
            super.updateItem(t, empty);
            if (!empty) {
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setGraphic(paddedButton);
            } else {
                // Empty rows below the data get no button, so no action can be fired from them.
                setGraphic(null);
            }
        }
    }

    /**
     * Deletes one row by its numeric id, which is concatenated straight into the statement as an
     * int. Like a save, it then clears the form, reloads the table and shows a success toast; an
     * error reply shows an alert instead.
     */
    private void eliminaRecord(int id) throws JSONException {
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        // A one-cell parameter array with empty type and value goes along with the delete, while
        // the length list says 0 parameters.
        tipo_ins = new String[1][1];
        valore = new String[1][1];
        String strJson = "";

        lastID.add(false);
        strSQL.add("DELETE FROM gen_t_icqrf_mxmag WHERE id=" + id);
        tipoSQL.add("delete");
        lenghtBidimensionalArray.add(0);

        tipo_ins[0][0] = "";
        valore[0][0]="";
        lastID.add(false);

        strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);

        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            // The form is reset before the reload, just as btnSalvaAction does after an insert.
            resetta();
            refreshList();
            FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select );
        }
    }

}
