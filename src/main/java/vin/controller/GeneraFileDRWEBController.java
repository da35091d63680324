/*
 * Lists the operation records of c_operazioni for a chosen date range, lets the user tick rows,
 * and passes the ticked ids to a progress-bar window that generates the file. Every database
 * access builds a SQL string, wraps it with util.makeStringJsonDB and sends it through
 * sk1Comm.ServerEsecuteRequest prefixed with "dbInteraction#@". A reply containing "#ERR:" counts
 * as failure; any other reply is parsed as a JSON array. The two search buttons refill the shared
 * list lista behind table and set tipo_generazione to "OPERAZIONI" or "GIACENZA". The
 * extra-information dialog, the progressive reset and the generate action all read that mode, so a
 * search has to run before them.
 */
package vin.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableCodiceDescrizione;
import vin.Class.ColumnTableGeneraFileDRWEB;
import vin.Class.ColumnTableGeneraFileDRWEBSoggetti;
import vin.Class.ColumnTableGeneraFileDRWEBVasi;
import vin.Class.EditingCellBoolean;

import static javafx.scene.control.Alert.AlertType.ERROR;
import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.ricerca;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.util;

public class GeneraFileDRWEBController implements Initializable{

    
    /**
     * Start of the date range. Every search and the extra-information dialog return without doing
     * anything while this picker is empty.
     */
    @FXML
    private JFXDatePicker dtp_dadata;

    /**
     * Shows the latest data_oper among the records whose invio_sian_data is filled in.
     * ultimadatagenerata sets it at startup and again after each successful generation.
     */
    @FXML
    private Label lbl_ultimadata;
    
    /**
     * End of the date range. When it is empty, the search handlers use today's date instead;
     * btnActionGeneraFile has no such fallback.
     */
    @FXML
    private JFXDatePicker dtp_adata;

    /**
     * Container that hosts every JFXDialog opened here and the success alert shown after
     * generation.
     */
    @FXML
    private StackPane stack_file;
    
    /**
     * Main grid. initialize binds it to lista, so each change to lista shows up here.
     */
    @FXML
    private TableView<ColumnTableGeneraFileDRWEB> table;

    @FXML
    private TableColumn<ColumnTableGeneraFileDRWEB, Integer> column_id;

    /**
     * Tick-box column driven by EditingCellBoolean. Only rows ticked here contribute their id to
     * btnActionGeneraFile.
     */
    @FXML
    private TableColumn<ColumnTableGeneraFileDRWEB, Boolean> column_inviosian;
    
    @FXML
    private TableColumn<ColumnTableGeneraFileDRWEB, String> column_dataoper;

    @FXML
    private TableColumn<ColumnTableGeneraFileDRWEB, String> column_codoper;

    /**
     * Shows invio_sian_id as loaded by fillTable or fillTableGIIN, where a null value becomes 0.
     * btnActionAzzeraProgressivo acts only when this is above 0.
     */
    @FXML
    private TableColumn<ColumnTableGeneraFileDRWEB, Integer> column_progressivo;
    
    @FXML
    private TableColumn<ColumnTableGeneraFileDRWEB, String> column_sigladoc;

    @FXML
    private TableColumn<ColumnTableGeneraFileDRWEB, String> column_numerodoc;
    
    @FXML
    private TableColumn<ColumnTableGeneraFileDRWEB, String> column_numerodocgiust;

    @FXML
    private TableColumn<ColumnTableGeneraFileDRWEB, String> column_datadocgiust;
    
    @FXML
    private TableColumn<ColumnTableGeneraFileDRWEB, String> column_codclifordoc;
    
    @FXML
    private TableColumn<ColumnTableGeneraFileDRWEB, String> column_codcomm;
    
    @FXML
    private TableColumn<ColumnTableGeneraFileDRWEB, String> column_tipooper;
        
    /**
     * Shows the per-operation counter computed in the search queries. The cell factory in
     * initialize uses it to colour the whole row.
     */
    @FXML
    private TableColumn<ColumnTableGeneraFileDRWEB, Integer> column_numeroprodriga; 

    /**
     * Rows of the main table. fillTable and fillTableGIIN clear and reload this list, and a
     * successful generation clears it.
     */
    ObservableList<ColumnTableGeneraFileDRWEB> lista = FXCollections.observableArrayList();
    /**
     * Filled by setFillTableSoggetti. The same instance is handed to the dialog table each time
     * the dialog opens, and it is cleared before each reload so rows do not pile up.
     */
    ObservableList<ColumnTableGeneraFileDRWEBSoggetti> lista_soggetti = FXCollections.observableArrayList();
    /**
     * Filled by setFillTableVigne and shown in the VIGNE table of the extra-information dialog.
     */
    ObservableList<ColumnTableCodiceDescrizione> lista_vigne = FXCollections.observableArrayList();
    /**
     * Filled by setFillTableVasi and shown in the VASI VINARI table of the extra-information
     * dialog.
     */
    ObservableList<ColumnTableGeneraFileDRWEBVasi> lista_vasi = FXCollections.observableArrayList();
    
    /**
     * Always shows lista.size(), the number of loaded rows, not the number of ticked rows.
     */
    @FXML
    private Label lbl_countoperazioni;
    
    /**
     * Empty until a search runs, then "OPERAZIONI" or "GIACENZA". It picks the query used to
     * reload after a reset, is passed to doWorkGeneraFile, and goes back to empty after a
     * successful generation.
     */
    String tipo_generazione="";
    
    /**
     * Loads the 'GI' records. The date pickers' LocalDate values are turned into yyyy-MM-dd text.
     * With no start date nothing happens and no message is shown; with no end date the range ends
     * today.
     */
    @FXML
    void btnActionRicercaOperazioniGIIN(ActionEvent event) {
        LocalDate dt=dtp_dadata.getValue();
        String dadata="";
        if(dt!=null){
            dadata=dt.toString();
        }
        String adata="";
        dt=dtp_adata.getValue();
        if(dt!=null){
            adata=dt.toString();
        }
        if(adata.equals("")){
            adata=LocalDate.now().toString();
        }
        if(!dadata.equals("")){
            // Sets the mode before filling, so the dialog, the reset reload and the generation
            // that follow all work in 'GI' mode.
            tipo_generazione="GIACENZA";
            fillTableGIIN(dadata,adata);
            lbl_countoperazioni.setText("N.Operazioni : "+lista.size());
        }
    }
    
    /**
     * Loads the client/supplier records linked through mx_doc_clifor to operations in the range.
     * The query filters on azienda, sotto_az and icqrf and skips rows whose codice, paese_iso or
     * mx_doc_clifor is empty. There is no GROUP BY, so a subject linked to several operations
     * appears once for each of them.
     */
    public void setFillTableSoggetti(String dadata,String adata,String tipo_){
         try{
         List<String> tipo=new ArrayList<String>();
         List<String> strSQL=new ArrayList<String>();
         List<Boolean> last_ID=new ArrayList<Boolean>();
         tipo.add("select");
         // The fixed part ends in a space, so the cod_oper condition added below joins on as a
         // separate clause.
         String strf="SELECT b.codice,b.rag_soc,b.nome,b.cognome,b.cod_istat_prov_comume,b.cod_fisc,b.paese_iso,a.id,b.p_iva,b.stato,b.indirizzo FROM c_operazioni AS a LEFT JOIN gen_ana_clifor AS b ON a.mx_doc_clifor=b.codice WHERE a.data_oper>='"+dadata+"' AND a.data_oper<='"+adata+"' "
                    + "AND a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"'  "
                    + " AND b.codice<>'' "
                    + "AND b.paese_iso<>'' AND a.mx_doc_clifor<>'' "
                    + "";
        // "GIACENZA" keeps only cod_oper 'GI'. Any other mode, including "OPERAZIONI", keeps every
        // other code, which matches the split between fillTableGIIN and fillTable.
        if(tipo_.equals("GIACENZA")){
                strf+="AND a.cod_oper='GI'";
            }else{
                strf+="AND a.cod_oper<>'GI'";
            }
        strSQL.add(strf);
         last_ID.add(false);
         // A single select: "OFF" as the first argument, no typed parameters (both arrays null),
         // and one false last_ID entry that lines up with the one statement.
         String str=util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID,null);
                 String data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+str);
                 // Cleared before the error check, so a reply with "#ERR:" leaves the dialog table
                 // empty and shows no alert.
                 lista_soggetti.clear();
                 if(!data_select.contains("#ERR:")){
                    JSONArray arrayJson=jsonUtil.strJsonToJSONArray(data_select);
                            // Each record is parsed in its own try. A record that fails getString
                            // or getInt shows one alert and is skipped, and the loop goes on, so
                            // several bad records give several alerts.
                            for (int i = 0; i <arrayJson.length(); i++) {
                                try {
                                    JSONObject rec=arrayJson.getJSONObject(i);
                                    // The constructor receives id, codice, cod_fisc, the ISTAT
                                    // code, paese_iso, rag_soc, nome, cognome, indirizzo, stato
                                    // and p_iva in that order. For the fields read through
                                    // get(...).toString(), a JSON null prints as "null", and the
                                    // replace call turns it into an empty string.
                                    lista_soggetti.add(new ColumnTableGeneraFileDRWEBSoggetti(rec.getInt("id"), rec.getString("codice"), rec.getString("cod_fisc"), rec.getString("cod_istat_prov_comume"),rec.getString("paese_iso"),rec.getString("rag_soc"), rec.get("nome").toString().replace("null", ""),rec.get("cognome").toString().replace("null", ""),rec.get("indirizzo").toString(),rec.get("stato").toString().replace("null", ""),rec.get("p_iva").toString().replace("null", "")));
                                } catch (JSONException ex) {
                                    util.alertWindow(ERROR, "ERRORE", "", ex.toString());
                                }
                            }
                 }
                 }catch(JSONException ex){
                     util.alertWindow(ERROR, "ERRORE", "", ex.toString());
                 }
    }
    
    /**
     * Lists vineyard codes by walking from each operation in the range through c_movimenti and
     * gen_tipo_vino_ana to gen_vigneti_ana via sian_cod_vigna. Wine types with an empty
     * sian_cod_vigna are skipped. There is no GROUP BY, so each movement gives one row and the
     * same code can repeat.
     */
    public void setFillTableVigne(String dadata,String adata){
         try{
         List<String> tipo=new ArrayList<String>();
         List<String> strSQL=new ArrayList<String>();
         List<Boolean> last_ID=new ArrayList<Boolean>();
        tipo.add("select");
        strSQL.add("SELECT k.codice,k.descrizione FROM c_operazioni AS a LEFT JOIN "
                + "c_movimenti AS b ON a.id=b.id_oper LEFT JOIN "
                + "gen_tipo_vino_ana AS c ON b.cod_tipo_vino=c.codice LEFT JOIN "
                + "gen_vigneti_ana AS k ON c.sian_cod_vigna=k.codice WHERE a.data_oper>='"+dadata+"' AND a.data_oper<='"+adata+"' "+ " AND a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"'  "
                + "AND c.sian_cod_vigna<>''  "
                + "");
         last_ID.add(false);
         // Same request shape as setFillTableSoggetti: a single select with no parameters.
         String str=util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID,null);
                 String data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+str);
                 lista_vigne.clear();
                 if(!data_select.contains("#ERR:")){
                    JSONArray arrayJson=jsonUtil.strJsonToJSONArray(data_select);
                            for (int i = 0; i <arrayJson.length(); i++) {
                                try {
                                    JSONObject rec=arrayJson.getJSONObject(i);
                                    // The row id is simply the loop index i, so ids run 0, 1, 2 in
                                    // reply order. When the left join finds no gen_vigneti_ana
                                    // row, codice and descrizione are null, getString throws, and
                                    // that row gives an alert.
                                    lista_vigne.add(new ColumnTableCodiceDescrizione(i, rec.getString("codice"), rec.getString("descrizione")));
                                } catch (JSONException ex) {
                                    util.alertWindow(ERROR, "ERRORE", "", ex.toString());
                                }
                            }
                 }
                 }catch(JSONException ex){
                     util.alertWindow(ERROR, "ERRORE", "", ex.toString());
                 }
    }
    
    /**
     * Lists the wine vessels used by movements in the range whose gen_vasi_vinari_mov link has
     * flg_invio_sian=1. GROUP BY o.codice_vaso gives one row per vessel. Of the three dialog
     * queries, only this one also filters on GLOBAL_CODCOMM.
     */
    public void setFillTableVasi(String dadata,String adata){
         try{
                List<String> tipo=new ArrayList<String>();
                List<String> strSQL=new ArrayList<String>();
                List<Boolean> last_ID=new ArrayList<Boolean>();
                tipo.add("select");
                strSQL.add("SELECT o.codice_vaso,o.descr_vaso,o.capacita,k.DESCRIZIONE "
                        + " FROM c_operazioni AS a LEFT JOIN "
                        + "c_movimenti AS b ON a.id=b.id_oper LEFT JOIN "
                        + "gen_vasi_vinari_mov AS c ON b.id=c.id_mov LEFT JOIN "
                        + "gen_vasi_vinari_ana AS o ON c.id_vaso=o.id LEFT JOIN "
                        + "sian_t_tipo_vaso AS k ON o.tipo_vaso=k.CODICE WHERE a.data_oper>='"+dadata+"' AND a.data_oper<='"+adata+"' "+ " AND a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"'  AND a.cod_committente='"+GLOBAL_CODCOMM+"'  "
                        + "AND c.flg_invio_sian=1 "
                        + "GROUP BY o.codice_vaso "
                        + ""
                        + "");
         last_ID.add(false);
         String str=util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID,null);
                 String data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+str);
                 lista_vasi.clear();
                 if(!data_select.contains("#ERR:")){
                    JSONArray arrayJson=jsonUtil.strJsonToJSONArray(data_select);
                            for (int i = 0; i <arrayJson.length(); i++) {
                                try {
                                    JSONObject rec=arrayJson.getJSONObject(i);
                                    // The capacity is read as a double and turned into text, so a
                                    // stored 50 is shown as "50.0". The id is again the loop
                                    // index.
                                    lista_vasi.add(new ColumnTableGeneraFileDRWEBVasi(i, rec.getString("codice_vaso"),rec.getString("descr_vaso"),String.valueOf(rec.getDouble("capacita")),rec.getString("descrizione")));
                                } catch (JSONException ex) {
                                    util.alertWindow(ERROR, "ERRORE", "", ex.toString());
                                }
                            }
                 }
                 }catch(JSONException ex){
                     util.alertWindow(ERROR, "ERRORE", "", ex.toString());
                 }
    }
    
    /**
     * Opens a scrollable dialog with three tables (subjects, vineyards, vessels) for the current
     * range and mode. Nothing happens until a search has set tipo_generazione or while the start
     * date is empty. The three queries run one after another on the UI thread before the dialog is
     * shown.
     */
    @FXML
    void btnActionUlterioriInformazioni(ActionEvent event) {
        if(!this.tipo_generazione.equals("")){
            LocalDate dt=dtp_dadata.getValue();
            String dadata="";
            if(dt!=null){
                dadata=dt.toString();
            }
            String adata="";
            dt=dtp_adata.getValue();
            if(dt!=null){
                adata=dt.toString();
            }
            if(adata.equals("")){
                adata=LocalDate.now().toString();
            }
            if(!dadata.equals("")){
                // The empty heading and body are placeholders; the body is later replaced by the
                // scroll pane holding the three tables.
                JFXDialogLayout dialogLayout = new JFXDialogLayout();
                dialogLayout.setHeading(new Text(""));
                dialogLayout.setBody(new Text(""));
                JFXDialog dialog = new JFXDialog(stack_file, dialogLayout, JFXDialog.DialogTransition.CENTER);
                dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");

                    // The only action button; it just closes the dialog, and the lists keep their
                    // contents until the next opening reloads them.
                    JFXButton btn = new JFXButton("CHIUDI");
                    btn.setOnAction(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                try {
                                    dialog.close();
                                } catch (Exception ex) {
                                    Logger.getLogger(Admin_utentiController.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                    });
                    btn.setPadding(new Insets(5,5,5,5));
                    btn.setStyle("-fx-background-color: #DD4B39;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");

                    HBox actionsBox=new HBox();
                    actionsBox.getChildren().add(btn);
                    actionsBox.setSpacing(5);
                    dialogLayout.setActions(actionsBox);
                    ScrollPane panes=new ScrollPane();
                    AnchorPane.setBottomAnchor(panes, 0.0);
                    AnchorPane.setLeftAnchor(panes, 0.0);
                    AnchorPane.setRightAnchor(panes, 0.0);
                    AnchorPane.setTopAnchor(panes, 0.0);
                    VBox setter=new VBox();
                    setter.setSpacing(5);
                    AnchorPane.setBottomAnchor(setter, 0.0);
                    AnchorPane.setLeftAnchor(setter, 0.0);
                    AnchorPane.setRightAnchor(setter, 0.0);
                    AnchorPane.setTopAnchor(setter, 0.0);
                    Label lbl_soggetti=new Label();
                    lbl_soggetti.setText("CLIENTI/FORNITORI");
                    lbl_soggetti.setFont(Font.font(16));
                    setter.getChildren().add(lbl_soggetti);
                    // Columns are bound by property name through PropertyValueFactory, so each
                    // name must match a property or getter on ColumnTableGeneraFileDRWEBSoggetti,
                    // otherwise that column shows blanks.
                    TableView<ColumnTableGeneraFileDRWEBSoggetti> table_soggetti = new TableView();
                    TableColumn<ColumnTableGeneraFileDRWEBSoggetti, Integer> column_idS=new TableColumn<>("ID");

                    TableColumn<ColumnTableGeneraFileDRWEBSoggetti, String> column_codiceS=new TableColumn<>("CODICE");
                    TableColumn<ColumnTableGeneraFileDRWEBSoggetti, String> column_descrizioneS=new TableColumn<>("DESCRIZIONE");
                    
                    TableColumn<ColumnTableGeneraFileDRWEBSoggetti, String> column_ragsocS=new TableColumn<>("RAG.SOC");
                    TableColumn<ColumnTableGeneraFileDRWEBSoggetti, String> column_nomeS=new TableColumn<>("NOME");
                    TableColumn<ColumnTableGeneraFileDRWEBSoggetti, String> column_cognomeS=new TableColumn<>("COGNOME");
                    TableColumn<ColumnTableGeneraFileDRWEBSoggetti, String> column_indirizzoS=new TableColumn<>("INDIRIZZO");
                    
                    TableColumn<ColumnTableGeneraFileDRWEBSoggetti, String> column_pivaS=new TableColumn<>("P.IVA");
                    TableColumn<ColumnTableGeneraFileDRWEBSoggetti, String> column_codfiscS=new TableColumn<>("COD.FISC.");
                    TableColumn<ColumnTableGeneraFileDRWEBSoggetti, String> column_paeseisoS=new TableColumn<>("PAESE ISO");
                    TableColumn<ColumnTableGeneraFileDRWEBSoggetti, String> column_codiceistatS=new TableColumn<>("CODICE ISTAT");
                    TableColumn<ColumnTableGeneraFileDRWEBSoggetti, String> column_statoS=new TableColumn<>("STATO");
                    // The id column stays hidden but is kept in the table.
                    column_idS.setVisible(false);
                    column_idS.setId("column_idS");
                        column_idS.setCellValueFactory(
                                new PropertyValueFactory<ColumnTableGeneraFileDRWEBSoggetti, Integer>("column_id"));
                        column_codiceS.setId("column_codiceS");
                        column_codiceS.setMinWidth(150);
                        column_codiceS.setCellValueFactory(
                            new PropertyValueFactory<ColumnTableGeneraFileDRWEBSoggetti, String>("column_codice"));
                        column_descrizioneS.setId("column_descrizioneS");
                        column_descrizioneS.setMinWidth(150);
                        column_descrizioneS.setCellValueFactory(
                            new PropertyValueFactory<ColumnTableGeneraFileDRWEBSoggetti, String>("column_descrizione"));
                        
                        column_ragsocS.setId("column_ragsocS");
                        column_ragsocS.setMinWidth(150);
                        column_ragsocS.setCellValueFactory(
                            new PropertyValueFactory<ColumnTableGeneraFileDRWEBSoggetti, String>("column_ragsoc"));
                        column_nomeS.setId("column_nomeS");
                        column_nomeS.setMinWidth(150);
                        column_nomeS.setCellValueFactory(
                            new PropertyValueFactory<ColumnTableGeneraFileDRWEBSoggetti, String>("column_nome"));
                        column_cognomeS.setId("column_cognomeS");
                        column_cognomeS.setMinWidth(150);
                        column_cognomeS.setCellValueFactory(
                            new PropertyValueFactory<ColumnTableGeneraFileDRWEBSoggetti, String>("column_cognome"));
                        column_indirizzoS.setId("column_indirizzoS");
                        column_indirizzoS.setMinWidth(150);
                        column_indirizzoS.setCellValueFactory(
                            new PropertyValueFactory<ColumnTableGeneraFileDRWEBSoggetti, String>("column_indirizzo"));
                        
                        column_pivaS.setId("column_pivaS");
                        column_pivaS.setMinWidth(150);
                        column_pivaS.setCellValueFactory(
                            new PropertyValueFactory<ColumnTableGeneraFileDRWEBSoggetti, String>("column_piva"));
                        column_codfiscS.setId("column_codfiscS");
                        column_codfiscS.setMinWidth(150);
                        column_codfiscS.setCellValueFactory(
                            new PropertyValueFactory<ColumnTableGeneraFileDRWEBSoggetti, String>("column_codfisc"));
                        column_paeseisoS.setId("column_paeseisoS");
                        column_paeseisoS.setMinWidth(150);
                        column_paeseisoS.setCellValueFactory(
                            new PropertyValueFactory<ColumnTableGeneraFileDRWEBSoggetti, String>("column_paeseiso"));
                        column_codiceistatS.setId("column_codiceistatS");
                        column_codiceistatS.setMinWidth(150);
                        column_codiceistatS.setCellValueFactory(
                            new PropertyValueFactory<ColumnTableGeneraFileDRWEBSoggetti, String>("column_codiceistat"));
                        column_statoS.setId("column_statoS");
                        column_statoS.setMinWidth(150);
                        column_statoS.setCellValueFactory(
                                    new PropertyValueFactory<ColumnTableGeneraFileDRWEBSoggetti, String>("column_stato"));
                    // The order of this addAll call is the column order on screen.
                    table_soggetti.getColumns().addAll(column_idS,column_codiceS,column_descrizioneS,column_ragsocS,column_nomeS,column_cognomeS,column_indirizzoS,column_pivaS,column_codfiscS,column_paeseisoS,column_codiceistatS,column_statoS);
                    // With 11 visible columns at a minimum of 150 each, the constrained policy
                    // needs at least 1650 pixels before it can share out any extra width.
                    table_soggetti.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
                    // The list is refilled first and then set as the table items. Because the list
                    // instance never changes, later reloads would also reach this table.
                    this.setFillTableSoggetti(dadata, adata,this.tipo_generazione);
                    table_soggetti.setItems(lista_soggetti);
                    AnchorPane.setBottomAnchor(table_soggetti, 0.0);
                    AnchorPane.setLeftAnchor(table_soggetti, 0.0);
                    AnchorPane.setRightAnchor(table_soggetti, 0.0);
                    AnchorPane.setTopAnchor(table_soggetti, 0.0);
                    setter.getChildren().add(table_soggetti);
                    Label lbl_vigne=new Label();
                    lbl_vigne.setText("VIGNE");
                    lbl_vigne.setFont(Font.font(16));
                    setter.getChildren().add(lbl_vigne);
                    // Vineyard table: one hidden id column plus code and description, bound the
                    // same way as the subjects table.
                    TableView<ColumnTableCodiceDescrizione> table_vigne = new TableView();
                    TableColumn<ColumnTableCodiceDescrizione, Integer> column_idV=new TableColumn<>("ID");
        
                    TableColumn<ColumnTableCodiceDescrizione, String> column_codiceV=new TableColumn<>("CODICE");
                    TableColumn<ColumnTableCodiceDescrizione, String> column_descrizioneV=new TableColumn<>("DESCRIZIONE");
                    column_idV.setVisible(false);
                    column_idV.setId("column_idV");
                    column_codiceV.setId("column_codiceV");
                    column_codiceV.setMinWidth(150);
                    column_descrizioneV.setId("column_descrizioneV");
                    column_descrizioneV.setMinWidth(150);
                    column_idV.setCellValueFactory(
                            new PropertyValueFactory<ColumnTableCodiceDescrizione, Integer>("column_id"));
                    column_codiceV.setCellValueFactory(
                        new PropertyValueFactory<ColumnTableCodiceDescrizione, String>("column_codice"));
                    column_descrizioneV.setCellValueFactory(
                        new PropertyValueFactory<ColumnTableCodiceDescrizione, String>("column_descrizione"));
                    table_vigne.getColumns().addAll(column_idV,column_codiceV,column_descrizioneV);
                    table_vigne.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
                    // Refills lista_vigne for the same range. This query takes no mode, so 'GI'
                    // and other operations are both included.
                    this.setFillTableVigne(dadata, adata);
                    table_vigne.setItems(lista_vigne);
                    AnchorPane.setBottomAnchor(table_vigne, 0.0);
                    AnchorPane.setLeftAnchor(table_vigne, 0.0);
                    AnchorPane.setRightAnchor(table_vigne, 0.0);
                    AnchorPane.setTopAnchor(table_vigne, 0.0);
                    setter.getChildren().add(table_vigne);
                    Label lbl_vasi=new Label();
                    lbl_vasi.setText("VASI VINARI");
                    lbl_vasi.setFont(Font.font(16));
                    setter.getChildren().add(lbl_vasi);
                    // Vessel table with hidden id, code, description, type and capacity (in hl, as
                    // the header says).
                    TableView<ColumnTableGeneraFileDRWEBVasi> table_vasi = new TableView();
                    TableColumn<ColumnTableGeneraFileDRWEBVasi, Integer> column_idVa=new TableColumn<>("ID");
        
                    TableColumn<ColumnTableGeneraFileDRWEBVasi, String> column_codiceVa=new TableColumn<>("CODICE");
                    TableColumn<ColumnTableGeneraFileDRWEBVasi, String> column_descrizioneVa=new TableColumn<>("DESCRIZIONE");
                    TableColumn<ColumnTableGeneraFileDRWEBVasi, String> column_tipoVa=new TableColumn<>("TIPO");
                    TableColumn<ColumnTableGeneraFileDRWEBVasi, String> column_capacitaVa=new TableColumn<>("CAPACITA(Hl)");
                    
                    column_idVa.setVisible(false);
                    column_codiceVa.setMinWidth(150);
                    column_descrizioneVa.setMinWidth(150);
                    column_tipoVa.setMinWidth(150);
                    column_capacitaVa.setMinWidth(150);
                    column_idVa.setCellValueFactory(
                            new PropertyValueFactory<ColumnTableGeneraFileDRWEBVasi, Integer>("column_id"));
                    column_codiceVa.setCellValueFactory(
                        new PropertyValueFactory<ColumnTableGeneraFileDRWEBVasi, String>("column_codice"));
                    column_descrizioneVa.setCellValueFactory(
                        new PropertyValueFactory<ColumnTableGeneraFileDRWEBVasi, String>("column_descrizione"));
                    column_tipoVa.setCellValueFactory(
                        new PropertyValueFactory<ColumnTableGeneraFileDRWEBVasi, String>("column_tipo"));
                    column_capacitaVa.setCellValueFactory(
                            new PropertyValueFactory<ColumnTableGeneraFileDRWEBVasi, String>("column_capacita"));
                    // Four visible columns at a minimum of 150 each, so the constrained policy
                    // needs at least 600 pixels.
                    table_vasi.getColumns().addAll(column_idVa,column_codiceVa,column_descrizioneVa,column_tipoVa,column_capacitaVa);
                    table_vasi.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
                    // Refills lista_vasi for the same range; like the vineyard query, it does not
                    // depend on the mode.
                    this.setFillTableVasi(dadata, adata);
                    table_vasi.setItems(lista_vasi);
                    AnchorPane.setBottomAnchor(table_vasi, 0.0);
                    AnchorPane.setLeftAnchor(table_vasi, 0.0);
                    AnchorPane.setRightAnchor(table_vasi, 0.0);
                    AnchorPane.setTopAnchor(table_vasi, 0.0);
                    setter.getChildren().add(table_vasi);
                    // The VBox holding the three labelled tables becomes the scroll content, so a
                    // long list scrolls inside the dialog rather than stretching it.
                    panes.setContent(setter);
                    dialogLayout.setBody(panes);
                    dialog.setDialogContainer(stack_file);
                    dialog.show();
            }
        }
    }

    /**
     * Clears every tick. refresh() redraws the cells so the boxes show the new values, and the
     * label keeps showing the total row count.
     */
    @FXML
    void btnActionDeselezionaTutto(ActionEvent event) {
        for(int i=0; i<lista.size();i++){
            lista.get(i).setColumn_inviosian(Boolean.FALSE);
        }
        table.refresh();
        lbl_countoperazioni.setText("N.Operazioni : "+lista.size());
    }
    
    /**
     * Collects the ids of ticked rows and, if there is at least one, runs generation in a modal
     * progress window. With no ticked rows it does nothing and shows no message.
     */
    @FXML
    void btnActionGeneraFile(ActionEvent event) {
        try {
            Boolean onevalue=false;
            List<String> ids=new ArrayList<String>();
            for(int i=0; i<lista.size();i++){
                // getColumn_inviosian() is unboxed here; every row is created with Boolean.FALSE
                // and the select/deselect handlers set TRUE or FALSE.
                if(lista.get(i).getColumn_inviosian()){
                    onevalue=true;
                    ids.add(lista.get(i).getColumn_id()+"");
                }
            }
            if(onevalue){
                // The MEXAL_INVIO_LOTTI_SCARICO parameter is cast to Boolean and unboxed. If the
                // key is absent, the resulting NullPointerException lands in the last catch and is
                // only logged.
                HashMap map = util.getParameters();
                boolean MEXAL_INVIO_LOTTI_SCARICOflg = (Boolean) map.get("MEXAL_INVIO_LOTTI_SCARICO");
                // The flag is sent as text: true becomes "1" and false becomes "0".
                int MEXAL_INVIO_LOTTI_SCARICO=0;
                if(MEXAL_INVIO_LOTTI_SCARICOflg){
                    MEXAL_INVIO_LOTTI_SCARICO=1;
                }
                // Both pickers are read without a null check. An empty picker throws here, and the
                // error is only logged, so no window opens.
                String dadata=dtp_dadata.getValue().toString();
            String adata=dtp_adata.getValue().toString();
            //Presento la progressbar
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/ProgressBarConfrontaSIAN.fxml"));
            // Loading the FXML creates the ProgressBarConfrontaSIAN controller, which is why
            // getController below returns a usable instance.
            Parent rootLayout = (Parent)loader.load();
            Scene scene = new Scene(rootLayout);
            Stage stage = new Stage();
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/office.png")));
            stage.setScene(scene);
            ProgressBarConfrontaSIAN controller = loader.getController();
            // The work request is handed over before the stage is shown. It receives the range,
            // the flag, the ticked ids and the current mode.
            controller.doWorkGeneraFile(dadata,adata,MEXAL_INVIO_LOTTI_SCARICO+"",ids,this.tipo_generazione);
            // Modality and style are set before showAndWait shows the stage, which JavaFX
            // requires.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initStyle(StageStyle.TRANSPARENT);
            // Blocks this handler until the progress window closes, so getDataSelect below reads
            // the finished result.
            stage.showAndWait();
            String datsa=controller.getDataSelect();
            // A result containing "#OK:" means success: the list and count are cleared, the mode
            // is reset (so the dialog needs a new search), the last-sent date is reloaded, and the
            // message without its "#OK:" marker is shown. Any other result is shown whole as an
            // error.
            if(datsa.contains("#OK:")){
                lista.clear();
                table.refresh();
                lbl_countoperazioni.setText("N.Operazioni : 0");
                this.tipo_generazione="";
                ultimadatagenerata();
                util.alertWindow(stack_file, datsa.replace("#OK:", ""), "SUCCESSO", "SUCCESS");
            }else{
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", datsa);
            }
            }
        } catch (JSONException | IOException | URISyntaxException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        } catch (Exception ex) {
            Logger.getLogger(GeneraFileDRWEBController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Resets the progressive of the selected row. It acts only when tipo_oper is "I" (in any case)
     * and the progressive is above 0. For example, a row with tipo "i" and progressivo 12 asks for
     * confirmation, while a row with progressivo 0 or tipo "C" does nothing.
     */
    @FXML
    void btnActionAzzeraProgressivo(ActionEvent event) throws JSONException, ParseException {
        ColumnTableGeneraFileDRWEB item=table.getSelectionModel().getSelectedItem();
        if(item!=null){
            int id=item.getColumn_id();
            int progressivo=item.getColumn_progressivo();
            String tipo_oper=item.getColumn_tipooper();
            // The displayed cod_oper is gen_t_oper_sian.sian_cod_oper, aliased in the search
            // queries. This lookup gives the value written into the cod_oper of the new record.
            String oper=ricerca.getCodOperFromSIANCOD(item.getColumn_codoper().trim());
            if(tipo_oper.toUpperCase().equals("I") && progressivo>0){
                String data_oper=item.getColumn_dataoper().trim();
                String cod_oper=item.getColumn_codoper().trim();
                                      JFXDialogLayout dialogLayout = new JFXDialogLayout();
                                      dialogLayout.setHeading(new Text("Azzera Progressivo"));
                                      dialogLayout.setBody(new Text("Sicuro di azzerare il progressivo("+progressivo+") dell'operazione "+cod_oper+", datata "+util.AnnoMeseGiornoTOGiornoMeseAnno(item.getColumn_dataoper())+" selezionata ?"));
                                      JFXDialog dialog = new JFXDialog(stack_file, dialogLayout, JFXDialog.DialogTransition.CENTER);
                                      dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");

                                              // On confirmation, one request sends two statements
                                              // in order. The UPDATE clears invio_sian_data and
                                              // invio_sian_id on the selected operation. The
                                              // INSERT adds a record with tipo_oper 'C' that
                                              // carries the old progressive in invio_sian_id.
                                              JFXButton btn = new JFXButton("SI");
                                              btn.setOnAction(new EventHandler<ActionEvent>() {
                                                      @Override
                                                      public void handle(ActionEvent event) {
                                                          try {
                                                              List<String> strSQL=new ArrayList<String>();
                                                              List<String> tipoSQL=new ArrayList<String>();
                                                                   List<Boolean> lastID=new ArrayList<Boolean>();
                                                                   // Row 0 of these arrays belongs to the UPDATE, which
                                                                   // has no placeholders, so only [0][0] is filled. Row
                                                                   // 1 holds the 14 types and values for the INSERT's
                                                                   // 14 placeholders.
                                                                   String [][] tipo_ins=new String[2][14];
                                                                   String [][] valore=new String[2][14];
                                                                   List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
                                                                   int iterator=1;
                                                                   valore[0][0]="";
                                                                tipo_ins[0][0]=""; 

                                                               // Each list entry lines up by index with a statement
                                                               // in strSQL: one length and one lastID per
                                                               // statement. Adding a column to the INSERT means
                                                               // changing all the 14s and both arrays together.
                                                               lenghtBidimensionalArray.add(14);
                                                               lastID.add(false);

                                                               strSQL.add("UPDATE c_operazioni SET invio_sian_data='0000-00-00',invio_sian_id=0  WHERE  id="+id);
                                                               tipoSQL.add("update");

                                                               strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                                                               tipoSQL.add("insert");
                                                                      lenghtBidimensionalArray.add(14);
                                                                      lastID.add(false);

                                                                      // The types follow the INSERT column order: azienda,
                                                                      // sotto_az and cod_oper are strings, data_oper is a
                                                                      // date, and the document series, number, causale and
                                                                      // magazzino go in as int or empty string.
                                                                      tipo_ins[iterator][0]="string";
                                                                      tipo_ins[iterator][1]="string";
                                                                      tipo_ins[iterator][2]="string";
                                                                      tipo_ins[iterator][3]="date";
                                                                      tipo_ins[iterator][4]="string";
                                                                      tipo_ins[iterator][5]="int";
                                                                      tipo_ins[iterator][6]="int";
                                                                      tipo_ins[iterator][7]="int";
                                                                      tipo_ins[iterator][8]="string";
                                                                      tipo_ins[iterator][9]="int";
                                                                      tipo_ins[iterator][10]="string";
                                                                      tipo_ins[iterator][11]="string";
                                                                      tipo_ins[iterator][12]="string";
                                                                      tipo_ins[iterator][13]="int";

                                                                      valore[iterator][0]=GLOBAL_AZIENDA;
                                                                      valore[iterator][1]=GLOBAL_SOTTOAZZ;
                                                                      valore[iterator][2]=oper;
                                                                      valore[iterator][3]=data_oper;
                                                                      // The document fields are cleared to "" or "0", so
                                                                      // the new record has no linked document or
                                                                      // client/supplier.
                                                                      valore[iterator][4]="";
                                                                      valore[iterator][5]="0";
                                                                      valore[iterator][6]="0";
                                                                      valore[iterator][7]="0";
                                                                      valore[iterator][8]="";
                                                                      valore[iterator][9]="0";
                                                                      valore[iterator][10]=GLOBAL_ICQRF;
                                                                      valore[iterator][11]=GLOBAL_CODCOMM;
                                                                      // The new record is typed 'C', so after the reload
                                                                      // the row colouring paints it orange unless the
                                                                      // counter rules mark it red.
                                                                      valore[iterator][12]="C";
                                                                      // The old progressive moves to the new record, while
                                                                      // the UPDATE above sets the original record's
                                                                      // invio_sian_id to 0.
                                                                      valore[iterator][13]=progressivo+"";

                                                              String data="";
                                                              String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID,lenghtBidimensionalArray);
                                                                      String data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+strJson);
                                                                      // On success, the table is reloaded with the same
                                                                      // date logic as the search buttons. "OPERAZIONI"
                                                                      // reruns fillTable and any other mode reruns
                                                                      // fillTableGIIN.
                                                                      if(!data_select.contains("#ERR:")){
                                                                         LocalDate dt=dtp_dadata.getValue();
                                                                            String dadata="";
                                                                            if(dt!=null){
                                                                                dadata=dt.toString();
                                                                            }
                                                                            String adata="";
                                                                            dt=dtp_adata.getValue();
                                                                            if(dt!=null){
                                                                                adata=dt.toString();
                                                                            }
                                                                            if(adata.equals("")){
                                                                                adata=LocalDate.now().toString();
                                                                            }
                                                                            if(!dadata.equals("")){
                                                                                if(tipo_generazione.equals("OPERAZIONI")){
                                                                                    fillTable(dadata,adata);
                                                                                }else{
                                                                                    fillTableGIIN(dadata,adata);
                                                                                }
                                                                                lbl_countoperazioni.setText("N.Operazioni : "+lista.size());
                                                                            }
                                                                      }else{
                                                                          util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                                                      }
                                                          // The dialog closes after either branch. An
                                                          // exception thrown earlier skips this line, leaving
                                                          // the dialog open with the error only logged.
                                                          dialog.close();
                                                          } catch (Exception ex) {
                                                              Logger.getLogger(Admin_utentiController.class.getName()).log(Level.SEVERE, null, ex);
                                                          }
                                                      }
                                              });

                                              // Cancels without touching the database.
                                              JFXButton btn2 = new JFXButton("NO");
                                              btn2.setOnAction(new EventHandler<ActionEvent>() {
                                                      @Override
                                                      public void handle(ActionEvent event) {
                                                          dialog.close();
                                                      }
                                              });
                                              btn.setPadding(new Insets(5,5,5,5));
                                              btn2.setPadding(new Insets(5,5,5,5));
                                              btn.setStyle("-fx-background-color: #DD4B39;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");
                                              btn2.setStyle("-fx-background-color: #00BFFF;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");

                                              HBox actionsBox=new HBox();
                                              actionsBox.getChildren().add(btn);
                                              actionsBox.getChildren().add(btn2);
                                              actionsBox.setSpacing(5);
                                              dialogLayout.setActions(actionsBox);

                                              dialog.setDialogContainer(stack_file);
                                              dialog.show();
            }
        }
    }

    /**
     * Loads every record except 'GI' for the range and switches the mode to "OPERAZIONI". A
     * missing start date aborts silently, and a missing end date means today.
     */
    @FXML
    void btnActionRicercaOperazioni(ActionEvent event) {
        LocalDate dt=dtp_dadata.getValue();
        String dadata="";
        if(dt!=null){
            dadata=dt.toString();
        }
        String adata="";
        dt=dtp_adata.getValue();
        if(dt!=null){
            adata=dt.toString();
        }
        if(adata.equals("")){
            adata=LocalDate.now().toString();
        }
        if(!dadata.equals("")){
            tipo_generazione="OPERAZIONI";
            fillTable(dadata,adata);
            lbl_countoperazioni.setText("N.Operazioni : "+lista.size());
        }
    }

    /**
     * Ticks every loaded row, so btnActionGeneraFile sends every id in lista.
     */
    @FXML
    void btnActionSelezionaTutto(ActionEvent event) {
        for(int i=0; i<lista.size();i++){
            lista.get(i).setColumn_inviosian(Boolean.TRUE);
        }
        table.refresh();
        lbl_countoperazioni.setText("N.Operazioni : "+lista.size());
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try{
            lbl_countoperazioni.setText("N.Operazioni : 0");
            column_id.setCellValueFactory(
                    new PropertyValueFactory<ColumnTableGeneraFileDRWEB, Integer>("column_id"));
            column_codoper.setCellValueFactory(
                    new PropertyValueFactory<ColumnTableGeneraFileDRWEB, String>("column_codoper"));
            column_datadocgiust.setCellValueFactory(
                    new PropertyValueFactory<ColumnTableGeneraFileDRWEB, String>("column_datadocgiust"));
            column_dataoper.setCellValueFactory(
                    new PropertyValueFactory<ColumnTableGeneraFileDRWEB, String>("column_dataoper"));
            column_inviosian.setCellValueFactory(
                    new PropertyValueFactory<ColumnTableGeneraFileDRWEB, Boolean>("column_inviosian"));
            column_numerodoc.setCellValueFactory(
                    new PropertyValueFactory<ColumnTableGeneraFileDRWEB, String>("column_numerodoc"));
            column_numerodocgiust.setCellValueFactory(
                    new PropertyValueFactory<ColumnTableGeneraFileDRWEB, String>("column_numerodocgiust"));
            column_numeroprodriga.setCellValueFactory(
                    new PropertyValueFactory<ColumnTableGeneraFileDRWEB, Integer>("column_numeroprodriga"));
            column_progressivo.setCellValueFactory(
                    new PropertyValueFactory<ColumnTableGeneraFileDRWEB, Integer>("column_progressivo"));
            column_sigladoc.setCellValueFactory(
                    new PropertyValueFactory<ColumnTableGeneraFileDRWEB, String>("column_sigladoc"));
            column_codclifordoc.setCellValueFactory(
                    new PropertyValueFactory<ColumnTableGeneraFileDRWEB, String>("column_codclifordoc"));
            column_codcomm.setCellValueFactory(
                    new PropertyValueFactory<ColumnTableGeneraFileDRWEB, String>("column_codcomm"));
            column_tipooper.setCellValueFactory(
                    new PropertyValueFactory<ColumnTableGeneraFileDRWEB, String>("column_tipooper"));
        Callback<TableColumn<ColumnTableGeneraFileDRWEB, Boolean>, TableCell<ColumnTableGeneraFileDRWEB, Boolean>> invioflag = 
            new Callback<TableColumn<ColumnTableGeneraFileDRWEB, Boolean>, TableCell<ColumnTableGeneraFileDRWEB, Boolean>>() {
                    // A new EditingCellBoolean is created for each cell the column requests.
                    public TableCell call(TableColumn p) {
                        return new EditingCellBoolean();
                    }
                };
            column_inviosian.setCellFactory(invioflag);
            // Edits are committed by writing the new value into the row object itself.
            // btnActionGeneraFile reads ticks from lista, not from the cells, so this write is
            // what counts.
            column_inviosian.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTableGeneraFileDRWEB, Boolean>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTableGeneraFileDRWEB, Boolean> t) {
                    // The row index is an index into the table's items, which is lista.
                    t.getTableView().getItems().get(
                    t.getTablePosition().getRow()).setColumn_inviosian(t.getNewValue());
                    }
            });
            // colora la riga in base al numero di prodotti e al tipo di operazione
            column_numeroprodriga.setCellFactory(column -> {
            // The colour rules apply in order and the first match wins. Counter 16 gives red;
            // counter 3 with code "AUCO" gives red; counter 1 with tipo "c" gives orange; anything
            // else gives light green. The style goes on the whole TableRow.
            return new TableCell<ColumnTableGeneraFileDRWEB, Integer>(){
                  @Override
                  protected void updateItem(Integer item, boolean empty) {
                      super.updateItem(item, empty);  
                      // getItem() is only called when the cell is not empty.
                      setText(empty ? "" : getItem().toString());
                      setGraphic(null);
                      TableRow currentRow = getTableRow();
                      if (!isEmpty()) {
                          // Empty text is turned into "0" so parseInt below never sees an empty
                          // string.
                          String rower=item.toString().replace("null", "");
                          if(rower.equals("")){
                              rower="0";
                          }
                          // The row's item is checked because the row object can exist before its
                          // data is attached, and the rules below cast and read it.
                          if (((currentRow.getItem())!=null)){
                            if(Integer.parseInt(rower)>15){
                                currentRow.setStyle("-fx-background-color:#DD4B39;");
                            }else if(Integer.parseInt(rower)>1 && ((ColumnTableGeneraFileDRWEB)currentRow.getItem()).getColumn_codoper().equals("AUCO")){
                                currentRow.setStyle("-fx-background-color:#DD4B39;");
                            }else if(((ColumnTableGeneraFileDRWEB)currentRow.getItem()).getColumn_tipooper().toUpperCase().equals("C")){
                                currentRow.setStyle("-fx-background-color:#F39C12;");
                            }else{
                                currentRow.setStyle("-fx-background-color:lightgreen");
                            }
                          }
                      }
                  }
              };
          });
            // Attaching lista here means the search methods only need to change the list.
            table.setItems(lista);
            // Both pickers start on today, so a search straight after opening covers the current
            // day.
            dtp_adata.setValue(LocalDate.now());
            dtp_dadata.setValue(LocalDate.now());
            // Runs last, after the label and table are ready. A JSONException thrown here is only
            // logged.
            ultimadatagenerata();
        } catch (Exception ex) {
            Logger.getLogger(GeneraFileDRWEBController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Shows the latest data_oper among records whose invio_sian_data is neither '0000-00-00' nor
     * empty, limited to the current azienda, sotto_az, icqrf and committente. The JSONException
     * from parsing is passed to the caller.
     */
    private void ultimadatagenerata() throws JSONException, ParseException{
        List<String> strSQL=new ArrayList<String>();
    List<String> tipoSQL=new ArrayList<String>();
    List<Boolean> lastID=new ArrayList<Boolean>();
       lastID.add(false);
       strSQL.add("SELECT MAX(data_oper) AS data_oper FROM c_operazioni WHERE (invio_sian_data<>'0000-00-00' AND invio_sian_data<>'') AND azienda='"+GLOBAL_AZIENDA+"' AND sotto_az='"+GLOBAL_SOTTOAZZ+"' AND icqrf='"+GLOBAL_ICQRF+"' AND cod_committente='"+GLOBAL_CODCOMM+"'");
       tipoSQL.add("select");
    String data="";
     String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);
             String data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+strJson);
                    if(!data_select.contains("#ERR:")){
                       JSONArray arrayJson=jsonUtil.strJsonToJSONArray(data_select);
                        // The MAX aggregate returns a single row, so the loop assigns data once. A
                        // returned "null" text becomes "" through the replace.
                        for (int i = 0; i <arrayJson.length(); i++) {
                            JSONObject rec=arrayJson.getJSONObject(i);
                            data=rec.getString("data_oper").replace("null", "");
                        }
                        // The conversion is skipped for an empty value, so the label goes blank
                        // when no record qualifies.
                        if(!data.equals("")){
                            data=util.AnnoMeseGiornoTOGiornoMeseAnno(data);
                        }
                        lbl_ultimadata.setText(data);
                    }else{
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }
    }
    
    /**
     * Loads the non-'GI' records of the range for the current azienda, sotto_az, icqrf and
     * committente. The innermost select groups by a.id, giving one row per operation, and takes
     * sian_cod_oper and id_order from gen_t_oper_sian. The middle select turns a null tipo_oper
     * into 'I' and orders by date, id_order and progressive. The outer select also turns an empty
     * tipo_oper into 'I'.
     */
    private void fillTable(String dadata,String adata){
        try{
         List<String> tipo=new ArrayList<String>();
         List<String> strSQL=new ArrayList<String>();
         List<Boolean> last_ID=new ArrayList<Boolean>();
        tipo.add("select");
        // The joined subquery counts, per operation, how many distinct combinations of the
        // wine-type attributes plus num_prot_ido and data_ido its movements have. For example,
        // three movements where two match on every grouped field give counter 2. IFNULL gives 0 to
        // operations with no movements.
        strSQL.add("SELECT IF(a.tipo_oper='','I',a.tipo_oper) AS tipo_oper,a.id,a.cod_oper,a.data_oper,a.invio_sian_id,a.mx_doc_sigla, a.mx_doc_ser, a.mx_doc_num, a.numero_doc_giustificativo,a.data_doc_giustificativo,a.cod_committente,a.mx_doc_clifor,IFNULL(o.counter,0) AS counter   " +
"FROM( "
    + "SELECT IFNULL(a.tipo_oper,'I') AS tipo_oper,a.id,a.cod_oper,a.data_oper,a.invio_sian_id,a.mx_doc_sigla, a.mx_doc_ser, a.mx_doc_num, a.numero_doc_giustificativo,a.data_doc_giustificativo,a.cod_committente,a.mx_doc_clifor " +
    " FROM ( "+
        "SELECT a.tipo_oper,k.id_order,a.id,k.sian_cod_oper AS cod_oper,a.data_oper,a.invio_sian_id,a.mx_doc_sigla, a.mx_doc_ser, a.mx_doc_num, a.numero_doc_giustificativo,a.data_doc_giustificativo,a.cod_committente,a.mx_doc_clifor " +
        "FROM c_operazioni AS a " +
            " LEFT JOIN c_movimenti AS j ON a.id=j.id_oper " +
            " LEFT JOIN gen_t_oper_sian AS k ON a.cod_oper=k.tipo_oper " +
            " LEFT JOIN gen_tipo_vino_ana AS b ON j.cod_tipo_vino=b.codice AND a.azienda=b.azienda AND a.sotto_az=b.sotto_az AND a.icqrf=b.icqrf "+
        "WHERE a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"' AND a.cod_committente='"+GLOBAL_CODCOMM+"' "+
        " AND a.data_oper>='"+dadata+"' AND a.data_oper<='"+adata+"' AND a.cod_oper<>'GI' GROUP BY a.id"+
    ") AS a "+
        "ORDER BY a.data_oper,a.id_order,a.invio_sian_id" +
    ") AS a " +
"LEFT JOIN ( " +
    " " +
    "SELECT COUNT(a.id_oper) AS counter,a.id_oper  "+
    "FROM (SELECT a.id,a.id_oper,a.cod_tipo_vino  "+
	"FROM  c_movimenti AS a "+
        "LEFT JOIN gen_tipo_vino_ana AS b ON a.cod_tipo_vino=b.codice AND a.azienda=b.azienda AND a.sotto_az=b.sotto_az AND a.icqrf=b.icqrf " +
        "GROUP BY a.id_oper,b.sian_cat_prodotto,b.sian_classificazione,b.sian_atto_certificato,b.sian_cod_stato_fisico,b.sian_colore,b.sian_biologico," +
        "b.sian_codice_dop_igp,b.sian_cod_sottozona,b.sian_cod_vigna,b.sian_menzioni,a.num_prot_ido," +
        "a.data_ido,b.sian_cod_ebac,b.sian_annata,b.sian_annata_percentuale,b.sian_varieta,b.sian_perc_varieta," +
        "b.sian_origine_uve," +
        "b.sian_paese_provenienza,b.sian_paese,b.sian_cod_zona_viticola," +
        "b.sian_pratiche_eno,b.sian_cod_partita_gg_inv,b.sian_massa_volumica "+
    ") a " +
    "GROUP BY a.id_oper " +
    " "+
    ") AS o ON a.id=o.id_oper");
         last_ID.add(false);
         // Single select with no parameters and one lastID entry.
         String str=util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID,null);
                 String data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+str);
                 // Cleared before the error check, so a reply containing "#ERR:" leaves the table
                 // empty and shows no alert.
                 lista.clear();
                 if(!data_select.contains("#ERR:")){
                    JSONArray arrayJson=jsonUtil.strJsonToJSONArray(data_select);
                            for (int i = 0; i <arrayJson.length(); i++) {
                                try {
                                    JSONObject rec=arrayJson.getJSONObject(i);
                                    // The document number joins series and number with a slash, so
                                    // series "A" and number 15 give "A/15".
                                    String num=rec.get("mx_doc_ser").toString()+"/"+rec.get("mx_doc_num").toString();
                                    // A null progressive prints as "null", becomes "0" and parses
                                    // to 0, so a record that was never sent shows 0 and cannot be
                                    // reset.
                                    String prog=rec.get("invio_sian_id").toString().replace("null", "0");
                                    String clifor=rec.get("mx_doc_clifor").toString().replace("null", "");
                                    String tipo_oper=rec.get("tipo_oper").toString().replace("null", "");
                               // Every row starts unticked (Boolean.FALSE), so ticks from an
                               // earlier search are lost. The arguments follow the constructor
                               // order, which differs from the column order on screen.
                               lista.add(new ColumnTableGeneraFileDRWEB(rec.getInt("id"),rec.getString("cod_oper"),rec.getString("data_oper"),Integer.parseInt(prog),rec.getString("mx_doc_sigla"), num,rec.get("numero_doc_giustificativo").toString().replace("null", ""),rec.get("data_doc_giustificativo").toString().replace("null", ""), Integer.parseInt(rec.get("counter").toString()),Boolean.FALSE,clifor,rec.get("cod_committente").toString().replace("null", ""),tipo_oper));
                                } catch (JSONException ex) {
                                    util.alertWindow(ERROR, "ERRORE", "", ex.toString());
                                }
                            }
                 }
            // Redraws the rows so the colour factory runs again on the new counters and codes.
            table.refresh();
        }catch(JSONException ex){
            util.alertWindow(ERROR, "ERRORE", "", ex.toString());
        }
    }
    
    /**
     * Loads the 'GI' records of the range. The query matches fillTable except for two things: it
     * uses cod_oper='GI' instead of excluding it, and it does not filter on cod_committente.
     * Changes to one query usually need the same change in the other.
     */
    private void fillTableGIIN(String dadata,String adata){
        try{
         List<String> tipo=new ArrayList<String>();
         List<String> strSQL=new ArrayList<String>();
         List<Boolean> last_ID=new ArrayList<Boolean>();
        tipo.add("select");
        // The counter subquery and the tipo_oper defaults ('I' for null or empty) work as in
        // fillTable, so row colours follow the same rules in 'GI' mode.
        strSQL.add("SELECT IF(a.tipo_oper='','I',a.tipo_oper) AS tipo_oper,a.id,a.cod_oper,a.data_oper,a.invio_sian_id,a.mx_doc_sigla, a.mx_doc_ser, a.mx_doc_num, a.numero_doc_giustificativo,a.data_doc_giustificativo,a.cod_committente,a.mx_doc_clifor,IFNULL(o.counter,0) AS counter   " +
"FROM( "+
    "SELECT IFNULL(a.tipo_oper,'I') AS tipo_oper,a.id,a.cod_oper,a.data_oper,a.invio_sian_id,a.mx_doc_sigla, a.mx_doc_ser, a.mx_doc_num, a.numero_doc_giustificativo,a.data_doc_giustificativo,a.cod_committente,a.mx_doc_clifor " +
    " FROM ( "+
        "SELECT a.tipo_oper,k.id_order,a.id,k.sian_cod_oper AS cod_oper,a.data_oper,a.invio_sian_id,a.mx_doc_sigla, a.mx_doc_ser, a.mx_doc_num, a.numero_doc_giustificativo,a.data_doc_giustificativo,a.cod_committente,a.mx_doc_clifor " +
        "FROM c_operazioni AS a " +
            " LEFT JOIN c_movimenti AS j ON a.id=j.id_oper " +
            " LEFT JOIN gen_t_oper_sian AS k ON a.cod_oper=k.tipo_oper " +
            " LEFT JOIN gen_tipo_vino_ana AS b ON j.cod_tipo_vino=b.codice AND a.azienda=b.azienda AND a.sotto_az=b.sotto_az AND a.icqrf=b.icqrf "+
        "WHERE a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"'  "+
        " AND a.data_oper>='"+dadata+"' AND a.data_oper<='"+adata+"' AND a.cod_oper='GI' GROUP BY a.id"+
    ") AS a "+
        "ORDER BY a.data_oper,a.id_order,a.invio_sian_id" +
    ") AS a " +
"LEFT JOIN ( " +
    " " +
    "SELECT COUNT(a.id_oper) AS counter,a.id_oper  "+
    "FROM (SELECT a.id,a.id_oper,a.cod_tipo_vino  "+
	"FROM  c_movimenti AS a "+
        "LEFT JOIN gen_tipo_vino_ana AS b ON a.cod_tipo_vino=b.codice AND a.azienda=b.azienda AND a.sotto_az=b.sotto_az AND a.icqrf=b.icqrf " +
        "GROUP BY a.id_oper,b.sian_cat_prodotto,b.sian_classificazione,b.sian_atto_certificato,b.sian_cod_stato_fisico,b.sian_colore,b.sian_biologico," +
        "b.sian_codice_dop_igp,b.sian_cod_sottozona,b.sian_cod_vigna,b.sian_menzioni,a.num_prot_ido," +
"a.data_ido,b.sian_cod_ebac,b.sian_annata,b.sian_annata_percentuale,b.sian_varieta,b.sian_perc_varieta," +
"b.sian_origine_uve," +
        "b.sian_paese_provenienza,b.sian_paese,b.sian_cod_zona_viticola," +
        "b.sian_pratiche_eno,b.sian_cod_partita_gg_inv,b.sian_massa_volumica "+
    ") a " +
    "GROUP BY a.id_oper " +
    " "+
    ") AS o ON a.id=o.id_oper");
         last_ID.add(false);
         String str=util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID,null);
                 String data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+str);
                 // As in fillTable, the list is emptied before the reply is checked, so a failed
                 // query leaves an empty table.
                 lista.clear();
                 if(!data_select.contains("#ERR:")){
                    JSONArray arrayJson=jsonUtil.strJsonToJSONArray(data_select);
                            for (int i = 0; i <arrayJson.length(); i++) {
                                try {
                                    JSONObject rec=arrayJson.getJSONObject(i);
                                    // Same field mapping as fillTable: the series and number are
                                    // joined with "/", a missing progressive becomes 0 and clifor
                                    // and tipo_oper are null-stripped.
                                    String num=rec.get("mx_doc_ser").toString()+"/"+rec.get("mx_doc_num").toString();
                                    String prog=rec.get("invio_sian_id").toString().replace("null", "0");
                                    String clifor=rec.get("mx_doc_clifor").toString().replace("null", "");
                                    String tipo_oper=rec.get("tipo_oper").toString().replace("null", "");
                                // New rows are unticked, so the user must tick 'GI' rows again
                                // before generating.
                                lista.add(new ColumnTableGeneraFileDRWEB(rec.getInt("id"),rec.getString("cod_oper"),rec.getString("data_oper"),Integer.parseInt(prog),rec.getString("mx_doc_sigla"), num,rec.get("numero_doc_giustificativo").toString().replace("null", ""),rec.get("data_doc_giustificativo").toString().replace("null", ""), Integer.parseInt(rec.get("counter").toString()),Boolean.FALSE,clifor,rec.get("cod_committente").toString().replace("null", ""),tipo_oper));
                                } catch (JSONException ex) {
                                    util.alertWindow(ERROR, "ERRORE", "", ex.toString());
                                }
                            }
                 }
            // Redraws the rows so colours and tick boxes match the reloaded 'GI' records.
            table.refresh();
        }catch(JSONException ex){
            util.alertWindow(ERROR, "ERRORE", "", ex.toString());
        }
    }
    
}
