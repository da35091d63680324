/*
 * JavaFX controller for an admin screen that lists the configured company/register records and the
 * SIAN operation codes, and lets the user reset the sent-to-SIAN marks on operations in a date
 * range or change the order value of an operation code. Every database access follows the same
 * path: build parallel lists of statement type, SQL text and lastID flags, turn them into a
 * request with FXMLDocumentController.util.makeStringJsonDB, send it with the "dbInteraction#@"
 * prefix through sk1Comm.ServerEsecuteRequest, and treat any reply containing "#ERR:" as a
 * failure. initialize binds the two observable lists to the list view and the table before loading
 * them, so the refresh methods only replace list contents. The reset handlers first read four key
 * values of the selected record into shared fields, then open a confirmation dialog whose OK
 * handler reads those fields later.
 */
package vin.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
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
import vin.Class.ColumnTableOrdineOperazioni;
import vin.Wbs;

/**
 * FXML Controller class
 */
public class Admin_inviosianController implements Initializable {

    @FXML
    private StackPane stack;
    @FXML
    private Circle rounde_image;
    /**
     * Each item is built in refreshList with the record id and a space-joined description; the
     * reset handlers take the selected item's getColumn_idvasca as the id for their lookup.
     */
    @FXML
    private JFXListView<ColumnTableIDescrizione> listview_aziende;
    /**
     * Start of the inclusive date range used by the reset updates; initialize sets it to today.
     */
    @FXML
    private JFXDatePicker dtp_datdata;
    /**
     * End of the inclusive date range used by the reset updates; initialize also sets it to today,
     * so by default only one day is covered.
     */
    @FXML
    private JFXDatePicker dtp_adata;
    
    /**
     * Backing list of listview_aziende, bound once in initialize; refreshList clears and refills
     * it instead of replacing it, so the binding stays valid.
     */
    ObservableList<ColumnTableIDescrizione> lista = FXCollections.observableArrayList();
    /**
     * Backing list of table_operazioni, bound in initialize and rebuilt by refreshTable after each
     * order change.
     */
    ObservableList<ColumnTableOrdineOperazioni> lista_table = FXCollections.observableArrayList();
    @FXML
    private TableView<ColumnTableOrdineOperazioni> table_operazioni;
    @FXML
    private TableColumn<ColumnTableOrdineOperazioni, String> column_descrizione;
    @FXML
    private TableColumn<ColumnTableOrdineOperazioni, String> column_codoper;
    /**
     * Shows the editable order value of each operation code through SpinnerCell.
     */
    @FXML
    private TableColumn<ColumnTableOrdineOperazioni, Integer> column_ordine;
    @FXML
    private TableColumn<ColumnTableOrdineOperazioni, Integer> column_id;
    
    /**
     * Reloads the record list from the server; a JSONException thrown while building or parsing
     * the request goes to the caller.
     */
    @FXML
    void  btnRefreshAziendeAction(ActionEvent event) throws JSONException {
        refreshList();
    }
    
    /**
     * Key values of the selected record, filled by the lookup in the reset handlers and read later
     * by the OK handler of the dialog. Each handler sets them back to empty before its lookup, so
     * values from an earlier selection are not reused.
     */
    String azienda="";
    String sotto_az="";
    String icqrf="";
    String cod_committente="";
    
    /**
     * Resets the sent marks of operations with code 'GI' for the selected record and date range,
     * after a typed confirmation. With nothing selected it does nothing; any exception thrown
     * while the dialog is being prepared is shown in an error alert.
     */
    @FXML
    void  btnSfleggaInviiGiacenzeAction(ActionEvent event) {
        try {
            ColumnTableIDescrizione record=listview_aziende.getSelectionModel().getSelectedItem();
            if(record!=null){
                List<String> tipoSQL= new ArrayList<String>();
                List<String> strSQL = new ArrayList<String>();
                List<String> valoriSQL = new ArrayList<String>();
                List<Boolean> lastID = new ArrayList<Boolean>(); // inserire esempio true false (false se ultimo record altrimenti true)
                String str="";
                String data_select="";
                String tipo_ins[][]= null;
                String valore[][]= null;
                String strJson="";
                
                // Clearing first means that if the lookup returns no rows, the four values stay
                // empty and the later update filters on empty strings.
                azienda="";
                sotto_az="";
                icqrf="";
                cod_committente="";
                
                // One entry per statement in lastID, tipoSQL and strSQL; these three lists must
                // stay the same length and in the same order.
                lastID.add(false);
                tipoSQL.add("select");
                // The id is concatenated straight into the SQL and is not quoted, so it is used as
                // a number.
                strSQL.add("SELECT azienda,sotto_az,icqrf,cod_committente FROM gen_t_icqrf_mxmag WHERE id="+record.getColumn_idvasca());

                str= FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL ,strSQL ,null,null,lastID,null);
                data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                // The server reports failures inside the reply text, so the "#ERR:" marker is the
                // only error check; on an error the alert is shown and no dialog is opened.
                if(data_select.contains("#ERR:")==false){
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    // If several rows come back, the last row's values are kept.
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            azienda=rec.getString("azienda");
                            sotto_az=rec.getString("sotto_az");
                            icqrf=rec.getString("icqrf");
                            cod_committente=rec.getString("cod_committente");
                        } catch (JSONException ex) {
                            // A row missing one of the four keys stops the whole action before the
                            // dialog is built.
                            FXMLDocumentController.util.alertWindow(stack,ex.toString(), "ERRORE", "ERRORE");
                            return;
                        }
                    }
                }else{
                    FXMLDocumentController.util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR,"ERRORE","",data_select);
                    return;
                }
                
                // The dialog asks the user to type the word PROCEDI; the update runs only from the
                // OK button's handler.
                JFXDialogLayout dialogLayout = new JFXDialogLayout();
                dialogLayout.setHeading(new Text("Con questa funzione vengono rimesse a disposizione per un invio tutte le operazioni(GIIN) gi\u00e0 inviate al SIAN.\nConfermi la procedura ?"));
                Label txt=new Label("Password (PROCEDI) ");
                JFXTextField edit = new JFXTextField();

                HBox bodyBox=new HBox();
                bodyBox.getChildren().add(txt);
                bodyBox.getChildren().add(edit);
                bodyBox.setSpacing(5);
                bodyBox.setAlignment(Pos.CENTER);

                dialogLayout.setBody(bodyBox);
                // The dialog is attached to the root StackPane, which is also passed again to
                // setDialogContainer just before show.
                JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
                dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");
                 // definisco il button Ok
                JFXButton btn = new JFXButton("OK");
                // Runs later on the JavaFX thread when OK is pressed. The azienda, sotto_az, icqrf
                // and cod_committente fields can be read here because they are fields; locals that
                // are reassigned in the loop above could not be captured by this anonymous class.
                btn.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // Leading and trailing spaces are removed, so " PROCEDI " is accepted; the
                        // check is case-sensitive, so "procedi" is not.
                        String res=edit.getText().trim();
                        // Any other text skips the update, and the dialog still closes below
                        // without a message.
                        if(res.equals("PROCEDI")){
                            //esegue
                            try {
                                // LocalDate.toString gives ISO yyyy-MM-dd text, so the quoted
                                // bounds compare in date order and both ends of the range are
                                // included.
                                String data_da=dtp_datdata.getValue().toString(); //the date from the data picker must be used
                                String data_a=dtp_adata.getValue().toString(); //the date to the data picker must be used
                                
                                lastID.add(false);
                                tipoSQL.add("update");
                                // Every text value passes through sqlString, which doubles quotes
                                // and backslashes so that a value such as O'X becomes O''X inside
                                // the literal. Only rows with cod_oper exactly 'GI' in the date
                                // range get their send date and send id reset.
                                strSQL.add("UPDATE c_operazioni SET invio_sian_data='0000-00-00',invio_sian_id=0 WHERE azienda='" + sqlString(azienda) + "' " +
                                           "AND sotto_az='"+sqlString(sotto_az)+"' "+
                                           "AND icqrf='"+sqlString(icqrf)+"' "+
                                           "AND cod_committente='"+sqlString(cod_committente)+"' "+
                                           "AND cod_oper='GI' "+
                                           "AND (data_oper>='"+data_da+"' AND data_oper<='"+data_a+"') ");

                                // Builds a new request from the same tipoSQL, strSQL and lastID
                                // lists; the update was appended to them above.
                                String str= FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL ,strSQL ,null,null,lastID,null);
                                String data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                                // On success the result is logged and shown as a toast; an "#ERR:"
                                // reply opens an error alert instead, and the dialog closes in
                                // both cases.
                                if(data_select.contains("#ERR:")==false){
                                    Wbs.log.info("Class:OpzioniController - btnSfleggaInvii() Eseguita sfleggatura delle operazioni ");
                                    FXMLDocumentController.toast.startToast("Operazione correttamente eseguita.","SUCCESSO","SUCCESSO");
                                }else{
                                    FXMLDocumentController.util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR,"ERRORE","",data_select);
                                }
                            } catch (JSONException ex) {
                                Logger.getLogger(Admin_inviosianController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }

                        // Closes the dialog whether or not the text matched and whether or not the
                        // update succeeded.
                        dialog.close();
                    }
                });
                // definisco il button Annulla
                JFXButton btn2 = new JFXButton("ANNULLA");
                // ANNULLA closes the dialog and sends nothing.
                btn2.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        dialog.close();
                    }
                });
                btn.setPadding(new Insets(5));
                btn2.setPadding(new Insets(5));
                btn.setStyle("-fx-background-color: #00A65A;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");
                btn2.setStyle("-fx-background-color: #ACACAC;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");
                HBox actionsBox=new HBox();
                actionsBox.getChildren().add(btn);
                actionsBox.getChildren().add(btn2);
                actionsBox.setSpacing(5);

                dialogLayout.setActions(actionsBox);
                dialog.setDialogContainer(stack);
                dialog.show(); 
            }
        } catch (Exception ex) {
           // Catches failures from the lookup and the dialog setup; exceptions raised later inside
           // the OK handler are not caught here.
           FXMLDocumentController.util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }
    /**
     * Same flow as btnSfleggaInviiGiacenzeAction, except that its dialog update targets operations
     * whose code is not 'GI'.
     */
    @FXML
    void  btnSfleggaInviiOperazioniAction(ActionEvent event) {
        try {
            // With nothing selected, the lookup and the dialog are skipped.
            ColumnTableIDescrizione record=listview_aziende.getSelectionModel().getSelectedItem();
            if(record!=null){
                List<String> tipoSQL= new ArrayList<String>();
                List<String> strSQL = new ArrayList<String>();
                List<String> valoriSQL = new ArrayList<String>();
                List<Boolean> lastID = new ArrayList<Boolean>(); // inserire esempio true false (false se ultimo record altrimenti true)
                String str="";
                String data_select="";
                String tipo_ins[][]= null;
                String valore[][]= null;
                String strJson="";

                azienda="";
                sotto_az="";
                icqrf="";
                cod_committente="";
                
                // Same single-statement lookup as in the GI handler, keyed by the selected item's
                // getColumn_idvasca.
                lastID.add(false);
                tipoSQL.add("select");
                strSQL.add("SELECT azienda,sotto_az,icqrf,cod_committente FROM gen_t_icqrf_mxmag WHERE id="+record.getColumn_idvasca());

                str= FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL ,strSQL ,null,null,lastID,null);
                data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                // In this handler the dialog is built inside the success branch, so an "#ERR:"
                // reply only shows the alert at the else branch further down.
                if(data_select.contains("#ERR:")==false){
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            azienda=rec.getString("azienda");
                            sotto_az=rec.getString("sotto_az");
                            icqrf=rec.getString("icqrf");
                            cod_committente=rec.getString("cod_committente");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(stack,ex.toString(), "ERRORE", "ERRORE");
                            return;
                        }
                    }
                
                    // The heading says this covers operations other than GIIN; the update below
                    // filters with cod_oper<>'GI'.
                    JFXDialogLayout dialogLayout = new JFXDialogLayout();
                    dialogLayout.setHeading(new Text("Con questa funzione vengono rimesse a disposizione per un invio tutte le operazioni(diverse da GIIN) gi\u00e0 inviate al SIAN.\nConfermi la procedura ?"));
                    Label txt=new Label("Password (PROCEDI) ");
                    JFXTextField edit = new JFXTextField();

                    HBox bodyBox=new HBox();
                    bodyBox.getChildren().add(txt);
                    bodyBox.getChildren().add(edit);
                    bodyBox.setSpacing(5);
                    bodyBox.setAlignment(Pos.CENTER);

                    dialogLayout.setBody(bodyBox);
                    JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
                    dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");
                     // definisco il button Ok
                    JFXButton btn = new JFXButton("OK");
                    btn.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            String res=edit.getText().trim();
                            // Same typed-word check as in the GI handler: the trimmed text must
                            // equal PROCEDI exactly.
                            if(res.equals("PROCEDI")){
                                //esegue
                                try {
                                    String data_da=dtp_datdata.getValue().toString(); //the date from the data picker must be used
                                    String data_a=dtp_adata.getValue().toString(); //the date to the data picker must be used
                                    
                                    lastID.add(false);
                                    tipoSQL.add("update");
                                    // The only difference from the GI handler's update is
                                    // cod_oper<>'GI', so every other operation code in the range
                                    // is reset.
                                    strSQL.add("UPDATE c_operazioni SET invio_sian_data='0000-00-00',invio_sian_id=0 WHERE azienda='" + sqlString(azienda) + "' " +
                                               "AND sotto_az='"+sqlString(sotto_az)+"' "+
                                               "AND icqrf='"+sqlString(icqrf)+"' "+
                                               "AND cod_committente='"+sqlString(cod_committente)+"' "+
                                               "AND cod_oper<>'GI' "+
                                               "AND (data_oper>='"+data_da+"' AND data_oper<='"+data_a+"') ");

                                    String str= FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL ,strSQL ,null,null,lastID,null);
                                    String data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                                    if(data_select.contains("#ERR:")==false){
                                        Wbs.log.info("Class:OpzioniController - btnSfleggaInvii() Eseguita sfleggatura delle operazioni ");
                                        FXMLDocumentController.toast.startToast("Operazione correttamente eseguita.","SUCCESSO","SUCCESSO");
                                    }else{
                                        FXMLDocumentController.util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR,"ERRORE","",data_select);
                                    }
                                } catch (JSONException ex) {
                                    Logger.getLogger(Admin_inviosianController.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }

                            dialog.close();
                        }
                    });
                    // definisco il button Annulla
                    JFXButton btn2 = new JFXButton("ANNULLA");
                    btn2.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            dialog.close();
                        }
                    });
                    btn.setPadding(new Insets(5));
                    btn2.setPadding(new Insets(5));
                    btn.setStyle("-fx-background-color: #00A65A;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");
                    btn2.setStyle("-fx-background-color: #ACACAC;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");
                    HBox actionsBox=new HBox();
                    actionsBox.getChildren().add(btn);
                    actionsBox.getChildren().add(btn2);
                    actionsBox.setSpacing(5);

                    dialogLayout.setActions(actionsBox);
                    dialog.setDialogContainer(stack);
                    dialog.show();
                }else{
                    // Shows the server's error text when the key lookup fails.
                    FXMLDocumentController.util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR,"ERRORE","",data_select);
                }
            }
            if(!FXMLDocumentController.util.alertWindowConferma(stack,"")) return;

            List<String> tipoSQL= new ArrayList<String>();
            List<String> strSQL = new ArrayList<String>();
            List<String> valoriSQL = new ArrayList<String>();
            List<Boolean> lastID = new ArrayList<Boolean>(); // inserire esempio true false (false se ultimo record altrimenti true)
            String str="";
            String data_select="";
            String tipo_ins[][]= null;
            String valore[][]= null;
            String strJson="";
            
            String data_da=dtp_datdata.getValue().toString(); //the date from the data picker must be used
            String data_a=dtp_adata.getValue().toString(); //the date to the data picker must be used
            
            lastID.add(false);
            tipoSQL.add("update");
            strSQL.add("UPDATE c_operazioni SET invio_sian_data='0000-00-00',invio_sian_id=0 WHERE azienda='" + sqlString(FXMLDocumentController.GLOBAL_AZIENDA) + "' " +
                       "AND sotto_az='"+sqlString(FXMLDocumentController.GLOBAL_SOTTOAZZ)+"' "+
                       "AND icqrf='"+sqlString(FXMLDocumentController.GLOBAL_ICQRF)+"' "+
                       "AND cod_committente='"+sqlString(FXMLDocumentController.GLOBAL_CODCOMM)+"' "+
                       "AND cod_oper<>'GI' "+
                       "AND (data_oper>='"+data_da+"' AND data_oper<='"+data_a+"') ");

            str= FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL ,strSQL ,null,null,lastID,null);
            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if(data_select.contains("#ERR:")==false){
                Wbs.log.info("Class:OpzioniController - btnSfleggaInvii() Eseguita sfleggatura delle operazioni ");
                FXMLDocumentController.toast.startToast("Operazione correttamente eseguita.","SUCCESSO","SUCCESSO");
            }else{
                FXMLDocumentController.util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR,"ERRORE","",data_select);
            }
        } catch (Exception ex) {
           FXMLDocumentController.util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }
    @FXML
    void  btnsalvaAction(ActionEvent event) {
   
    }
    
    /**
     * Sets default dates and the header image, wires the table columns, binds both observable
     * lists and loads them. Any exception, including a missing image or a failed load, is shown in
     * an alert on the stack pane instead of stopping the controller.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            Image im=new Image("/vin/images/send_1.png");
            
            // Both pickers start on today, so the reset handlers never read an empty picker unless
            // the user clears one.
            dtp_adata.setValue(LocalDate.now());
            dtp_datdata.setValue(LocalDate.now());

            // The image fills the circle as an ImagePattern, which crops it to the circle's shape.
            rounde_image.setFill(new ImagePattern(im));
            
            //colonne
            column_id.setCellValueFactory(new PropertyValueFactory("column_id"));
            // PropertyValueFactory looks up the getters matching these names on
            // ColumnTableOrdineOperazioni by reflection; a misspelled name leaves the column blank
            // without raising an error.
            column_descrizione.setCellValueFactory(new PropertyValueFactory("column_descrizione"));
            column_codoper.setCellValueFactory(new PropertyValueFactory("column_codoper"));
            column_ordine.setCellValueFactory(new PropertyValueFactory("column_ordine"));
            
            // Every cell in the order column becomes a SpinnerCell limited to 2 through 99,
            // starting at 2 and stepping by 1.
            Callback<TableColumn<ColumnTableOrdineOperazioni, Integer>, TableCell<ColumnTableOrdineOperazioni, Integer>> invioflag = new Callback<TableColumn<ColumnTableOrdineOperazioni, Integer>, TableCell<ColumnTableOrdineOperazioni, Integer>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new SpinnerCell(2,99,2,1);
                }
            };
                            
            column_ordine.setCellFactory(invioflag);
            
            // The lists are bound before the refresh calls so that filling them updates the views
            // at once.
            listview_aziende.setItems(lista);
            table_operazioni.setItems(lista_table);
            // The record list loads before the operations table; if refreshList throws,
            // refreshTable is skipped and the catch below shows the error.
            refreshList();//dati
            refreshTable();//dati
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(stack,ex.toString(), "ERRORE", "errore");
        }
    }
    
    /**
     * Reloads every row of gen_t_icqrf_mxmag into the list view. On an "#ERR:" reply the current
     * items are kept and an alert is shown.
     */
    private void refreshList() throws JSONException {
        //metodo rinfresca lista magazzini
        List<String> tipoSQL= new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
        List<Boolean> lastID = new ArrayList<Boolean>(); // inserire esempio true false (false se ultimo record altrimenti true)
        String data_select="";
        String strJson="";
        
        // A single select statement, so there is one entry in each parallel list, including
        // lenghtBidimensionalArray.
        lastID.add(false);
        strSQL.add("SELECT a.id,a.azienda,a.sotto_az,a.icqrf,a.descrizione,a.mx_nmag,a.cod_committente  FROM gen_t_icqrf_mxmag AS a ");
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);

        strJson= FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL ,strSQL ,null,null,lastID,lenghtBidimensionalArray);
        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        // The list is cleared only after the reply passes the error check, so a server error keeps
        // the old items visible.
        if(data_select.contains("#ERR:")==false){
            lista.clear();
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    int id=rec.getInt("id");
                    // Joins five columns with single spaces; for azienda A, sotto_az 1,
                    // descrizione D, icqrf X and cod_committente C the text is "A 1 D X C".
                    String descr=rec.getString("azienda")+" "+rec.getString("sotto_az")+" "+rec.getString("descrizione")+" "+rec.getString("icqrf")+" "+rec.getString("cod_committente");
                    lista.add(new ColumnTableIDescrizione(id,descr));
                } catch (JSONException ex) {
                    // A bad row stops the loop, leaving only the rows read before it in the list.
                    FXMLDocumentController.util.alertWindow(stack,ex.toString(), "ERRORE", "ERRORE");
                    return;
                }
            }
            // Forces the list view to redraw its cells after the contents change.
            listview_aziende.refresh();
        }else{
            FXMLDocumentController.util.alertWindow(stack,data_select, "ERRORE", "ERRORE");
            return;
        }
    }
    
    /**
     * Reloads the SIAN operation codes with their order values into the table, leaving out the
     * codes GIIN, CASD and USSD. Error handling matches refreshList.
     */
    private void refreshTable() throws JSONException {
        //metodo rinfresca tabella operazioni
        List<String> tipoSQL= new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
        List<Boolean> lastID = new ArrayList<Boolean>(); // inserire esempio true false (false se ultimo record altrimenti true)
        String data_select="";
        String strJson="";
        
        lastID.add(false);
        // Rows come back in the order the server returns them; there is no ORDER BY clause.
        strSQL.add("SELECT sian_cod_oper,id_order,descrizione,id FROM gen_t_oper_sian WHERE sian_cod_oper<>'GIIN' AND sian_cod_oper<>'CASD' AND sian_cod_oper<>'USSD' ");
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);

        strJson= FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL ,strSQL ,null,null,lastID,lenghtBidimensionalArray);
        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if(data_select.contains("#ERR:")==false){
            // Cleared only on a successful reply, so a failed reload leaves the previous rows in
            // place.
            lista_table.clear();
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    int id=rec.getInt("id");
                    int  ordine=rec.getInt("id_order");
                    String descrizione=rec.getString("descrizione");
                    String cod_oper=rec.getString("sian_cod_oper");
                    // The constructor receives id, description, code and order in that order.
                    lista_table.add(new ColumnTableOrdineOperazioni(id,descrizione,cod_oper,ordine));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(stack,ex.toString(), "ERRORE", "ERRORE");
                    return;
                }
            }
            // Redraws the table so every SpinnerCell shows the new values through updateItem.
            table_operazioni.refresh();
        }else{
            FXMLDocumentController.util.alertWindow(stack,data_select, "ERRORE", "ERRORE");
            return;
        }
    }
    
    /**
     * Table cell for the order column that shows the number as text and an integer spinner while
     * the cell is being edited. Pressing ENTER in the spinner saves the value to the server and
     * reloads the table; pressing ESC cancels the edit.
     */
    public class SpinnerCell extends TableCell<ColumnTableOrdineOperazioni, Integer>{
        /**
         * A single spinner for each cell is reused on every edit; startEdit and updateItem load
         * the current item into it.
         */
        private Spinner<Integer> spinner=new Spinner<Integer>();
        public SpinnerCell(int min, int max, int initial, int step) {
            setEditable(true);

            // The value factory holds the range and step given by the constructor.
            SpinnerValueFactory factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, initial, step);
            spinner.setValueFactory(factory);
            spinner.setEditable(true);

            // The formatter converts the editor text with the factory's converter and starts at
            // the factory's value.
            TextFormatter formatter = new TextFormatter(factory.getConverter(), factory.getValue());
            spinner.getEditor().setTextFormatter(formatter);
            // The two-way binding makes text committed in the editor become the spinner value and
            // keeps the editor text in step when the arrows change the value, so ENTER reads what
            // was typed.
            factory.valueProperty().bindBidirectional(formatter.valueProperty());
            // INVIO salva il nuovo ordine della riga selezionata, ESC annulla la modifica
            spinner.setOnKeyReleased( new EventHandler<KeyEvent>(){
                @Override
                public void handle( final KeyEvent t ){
                    // Reacts on key release, after the editor has handled the key press.
                    if(t.getCode()== KeyCode.ENTER){
                        try {
                            int i=spinner.getValue();
                            // The row to update is the table's selected row, not necessarily the
                            // row that owns this cell; with no selection nothing is saved.
                            ColumnTableOrdineOperazioni tb=getTableView().getSelectionModel().getSelectedItem();
                            if(tb!=null){
                                int id=tb.getColumn_id();
                                // Sends the update with the spinner value as id_order and the
                                // row's id as the key.
                                aggiornaTabellaOrdine(i,id);
                                // Reloads all rows from the server, so the table shows the stored
                                // value and not only the edited one.
                                refreshTable();//dati
                            }
                        } catch (JSONException ex) {
                            Logger.getLogger(Admin_inviosianController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }else if(t.getCode() == KeyCode.ESCAPE){
                        // SpinnerCell.this picks the cell itself rather than the anonymous
                        // handler.
                        SpinnerCell.this.cancelEdit();
                    }
                }
            });
        }

        /**
         * Starts editing only on rows that hold an item, then swaps the text for the spinner
         * loaded with the current value.
         */
        @Override
        public void startEdit() {
            if(!isEmpty()){
            super.startEdit();
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            // Loads the current order into the spinner so editing begins from the stored value.
            spinner.getValueFactory().setValue(getItem());

            setText(null);
            setGraphic(spinner);
            }
        }

        /**
         * Ends the edit, puts the current value back as text and removes the spinner, then redraws
         * the whole table.
         */
        @Override
        public void cancelEdit() {
            super.cancelEdit();

            // getItem() is only read here after an edit has started, and startEdit skips empty
            // rows.
            String text = getItem().toString();

            setText(text);
            setGraphic(null);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            // The table refresh rebuilds the cells through updateItem, which switches the
            // non-editing cell back to text-only display.
            table_operazioni.refresh();
        }

        /**
         * Called by the table whenever the cell gets a new item or becomes empty. An empty cell
         * shows nothing; an editing cell shows the spinner with the item; any other cell shows the
         * number as text.
         */
        @Override
        public void updateItem(Integer item, boolean empty) {
            super.updateItem(item, empty);
            // Empty rows clear both text and graphic, so a reused cell does not keep an earlier
            // row's spinner or number.
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
            String d="";
            // Keeps the spinner visible and in sync if the table updates the cell while it is
            // being edited.
            if (isEditing()) {
              if (spinner != null) {
                spinner.getValueFactory().setValue(item);
              }
              setText(null);
              setGraphic(spinner);
              setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            } else {
              // Concatenating with "" turns the Integer into its text.
              setText(item + "");
              setContentDisplay(ContentDisplay.TEXT_ONLY);
            }
            }
        }
    }
    
    /**
     * Prepares a value for a single-quoted SQL literal: backslashes are doubled first, then single
     * quotes are doubled. For example, a\b'c becomes a\\b''c. String.valueOf turns null into the
     * text "null".
     */
    private static String sqlString(Object value) {
        // The order matters: doubling quotes first and backslashes second would also double a
        // backslash that came before a quote, giving a different result.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }
    
    /**
     * Stores a new order value for one row of gen_t_oper_sian. An "#ERR:" reply is shown in an
     * alert and not thrown, so the caller reloads the table either way.
     */
    public void aggiornaTabellaOrdine(int id_order,int id) throws JSONException {
        List<String> tipoSQL= new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<String> valoriSQL = new ArrayList<String>();
        List<Boolean> lastID = new ArrayList<Boolean>(); // inserire esempio true false (false se ultimo record altrimenti true)
        String str="";
        String data_select="";
        String tipo_ins[][]= null;
        String valore[][]= null;
        
        lastID.add(false);
        tipoSQL.add("update");
        // Both values are ints, so they are written into the SQL without quotes.
        strSQL.add("UPDATE gen_t_oper_sian SET id_order="+id_order+" WHERE id="+id);

        // This is the only request in the class whose first argument is "ON"; all the others pass
        // "OFF".
        str= FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL ,strSQL ,null,null,lastID,null);
        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        // A success reply is not inspected further; only the error marker is checked.
        if(data_select.contains("#ERR:")){
            FXMLDocumentController.util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR,"ERRORE","",data_select);
            return;
        }
    }
}
