/*
 * Drives a JavaFX screen that traces wine operations, movements and lots, reading all data through
 * text SQL SELECTs sent to a remote server and parsed back from JSON arrays. Loading starts in
 * initialize, which binds the shared observable lists to the tables and combos and fills the
 * product combo. Choosing a product, choosing a lot, or double-clicking a table row then calls
 * setTable with an extra SQL filter. setTable clears and refills the main table's list, and
 * choosing a product also reloads that product's lots. Every query is limited to the current
 * company, sub-company, ICQRF code and committente taken from the GLOBAL_ constants, and
 * btnResetta empties the screen again.
 */
package vin.controller;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableRintracciabilita;
import vin.Uility.AutoCompleteComboBoxListener;

import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.util;

public class StampaRintracciabilitaController implements Initializable {
    
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_prodotto;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_lotto;
    @FXML
    private TableView<ColumnTableRintracciabilita> table_lista;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_dataoperl;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_prodottol;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_codoperl;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_idl;
    @FXML
    private TableView<ColumnTableRintracciabilita> table;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_id;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_dataoper;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_codoper;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_prodstato;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_prodotto;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_numprotido;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_dataido;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_entecert;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_codlotto;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_pezzi;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_qta;
    @FXML
    private TableColumn<ColumnTableRintracciabilita, String> column_litri;
    
   /**
    * Rows of the main table; every setTable call clears it and refills it from the server reply.
    */
   ObservableList<ColumnTableRintracciabilita> lista =  FXCollections.observableArrayList();
   /**
    * Rows copied by double-click into the left table; they pile up across clicks, the same row can
    * be added twice, and only btnResetta clears them.
    */
   ObservableList<ColumnTableRintracciabilita> lista_left =  FXCollections.observableArrayList();
   /**
    * Products for cmbx_prodotto, filled by setComboProdotto.
    */
   ObservableList<CodiceDescrizione> items  =  FXCollections.observableArrayList();  
   /**
    * Lots of the selected product for cmbx_lotto, refilled by setLotto on each product choice.
    */
   ObservableList<CodiceDescrizione> items2  =  FXCollections.observableArrayList();  
   ObservableList<CodiceDescrizione> items3  =  FXCollections.observableArrayList();  
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        try {
            
            // Each column shows one property of the row object, so the cells follow whatever
            // values that object holds.
            column_id.setCellValueFactory(cellData -> cellData.getValue().getColumn_id());
            column_codlotto.setCellValueFactory(cellData -> cellData.getValue().getColumn_codlotto());
            column_codoper.setCellValueFactory(cellData -> cellData.getValue().getColumn_codoper());
            column_dataido.setCellValueFactory(cellData -> cellData.getValue().getColumn_dataido());
            column_dataoper.setCellValueFactory(cellData -> cellData.getValue().getColumn_dataoper());
            column_entecert.setCellValueFactory(cellData -> cellData.getValue().getColumn_entecert());
            column_litri.setCellValueFactory(cellData -> cellData.getValue().getColumn_litri());
            column_numprotido.setCellValueFactory(cellData -> cellData.getValue().getColumn_numprotido());
            column_pezzi.setCellValueFactory(cellData -> cellData.getValue().getColumn_pezzi());
            column_prodotto.setCellValueFactory(cellData -> cellData.getValue().getColumn_prodotto());
            column_prodstato.setCellValueFactory(cellData -> cellData.getValue().getColumn_prodstato());
            column_qta.setCellValueFactory(cellData -> cellData.getValue().getColumn_qta());
            
            // The left table reuses the same getters but shows only id, operation code, date and
            // product.
            column_idl.setCellValueFactory(cellData -> cellData.getValue().getColumn_id());
            column_codoperl.setCellValueFactory(cellData -> cellData.getValue().getColumn_codoper());
            column_dataoperl.setCellValueFactory(cellData -> cellData.getValue().getColumn_dataoper());
            column_prodottol.setCellValueFactory(cellData -> cellData.getValue().getColumn_prodotto());
            
            
             
            // arg2 is the newly selected product; it is null when the selection is cleared, as
            // btnResetta does, and products with a blank description are ignored too.
            cmbx_prodotto.getSelectionModel().selectedItemProperty().addListener(
            new ChangeListener<CodiceDescrizione>(){
                @Override
                public void changed(ObservableValue<? extends CodiceDescrizione> arg0, CodiceDescrizione arg1, CodiceDescrizione arg2) {
                    if (arg2!=null && !arg2.getDescrizione().trim().equals("")){
                        try {
                            // The main table is filtered by product first, then the lot combo is
                            // reloaded with only that product's lots.
                            setTable(" AND  b.cod_tipo_vino='"+escapeSql(arg2.getCodice())+"' ");
                            setLotto(arg2.getCodice());
                        } catch (JSONException ex) {
                            Logger.getLogger(StampaRintracciabilitaController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    
                }});
             
            cmbx_lotto.getSelectionModel().selectedItemProperty().addListener(
            new ChangeListener<CodiceDescrizione>(){
                @Override
                public void changed(ObservableValue<? extends CodiceDescrizione> arg0, CodiceDescrizione arg1, CodiceDescrizione arg2) {
                    // A lot is only acted on if its code is not blank and a product can be read
                    // back from the product combo; otherwise the table is left as it was.
                    if (arg2!=null && !arg2.getCodice().trim().equals("")){
                        try {
                            CodiceDescrizione er=  AutoCompleteComboBoxListener.getComboBoxValue(cmbx_prodotto);
                            if(er!=null){
                                String prodotto=er.getCodice();
                                // With product "A" and lot "L1" the filter becomes " AND
                                // b.cod_tipo_vino='A' AND c.cod_lotto='L1' ".
                                setTable(" AND  b.cod_tipo_vino='"+escapeSql(prodotto)+"' AND c.cod_lotto='"+escapeSql(arg2.getCodice())+"' ");
                            }
                        } catch (JSONException ex) {
                            Logger.getLogger(StampaRintracciabilitaController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    
                }});
             
            // This fills items before the combo is given the list; a JSONException here skips the
            // rest of the set-up through the outer catch.
            setComboProdotto();
           
            cmbx_prodotto.setItems(items);
            cmbx_lotto.setItems(items2);
            table.setItems(lista);
            table_lista.setItems(lista_left);
            
             // create a row for the table with listener
            
            table.setRowFactory(tv -> {
                TableRow<ColumnTableRintracciabilita> row = new TableRow();
                    row.setOnMouseClicked((MouseEvent event) -> {
                        if (event.getClickCount() == 2 && (!row.isEmpty()) ) {
                            try {
                                ColumnTableRintracciabilita rowData = row.getItem();
                                // The row is copied into the left list, then the main table is
                                // reloaded with the operations of that row's trimmed product,
                                // replacing its previous contents.
                                lista_left.add(rowData);
                                setTable(" AND b.cod_tipo_vino='"+escapeSql(rowData.getColumn_prodotto().getValue().trim())+"' ");
                            } catch (JSONException ex) {
                                Logger.getLogger(StampaRintracciabilitaController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    });
                return row ;
            });

            // The auto-complete listeners are attached after both combos already have their lists.
            new AutoCompleteComboBoxListener<>(cmbx_prodotto);
            new AutoCompleteComboBoxListener<>(cmbx_lotto);
            
        } catch (JSONException ex) {
            Logger.getLogger(StampaRintracciabilitaController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }    
    
    
    /**
     * The query's inner subquery finds, once each through GROUP BY, the ids of operations in the
     * current scope whose movements or lots match the filter. The outer joins then return every
     * movement and lot row of those operations, so non-matching movements of a matching operation
     * are listed too. The where text is added right before GROUP BY, so it must start with " AND"
     * and end with a space. An empty string lists every operation in scope.
     */
    private void setTable(String where) throws JSONException{
       List<String> strSQL = new ArrayList<String>();; //array delle istruzioni SQL
       List<String> tipoSQL = new ArrayList<String>();  //insert, update delete
       List<Boolean> lastID= new ArrayList<Boolean>();
       strSQL   =new ArrayList<String>();
       tipoSQL  =new ArrayList<String>();
       lastID   = new ArrayList<Boolean>();
       // The request carries one false entry here next to its one SELECT statement.
       lastID.add(false);
       
       
       // The table is emptied before the request, so after a server error it stays empty.
       lista.clear();
       
       String str = "SELECT l.id,b.litri,l.data_oper,b.prod_stato,l.cod_oper,b.cod_tipo_vino,b.qta,b.ente_cert,b.num_prot_ido,b.data_ido,"+
                       "c.cod_lotto,c.qta AS pezzi "+
                       "FROM ( SELECT a.id FROM c_operazioni AS a "+
                            "LEFT JOIN c_movimenti AS b ON a.id=b.id_oper  "+
                            "LEFT JOIN c_movimenti_lotti AS c ON b.id=c.id_mov "+
                            "WHERE  a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' "+
                            "AND a.icqrf='"+GLOBAL_ICQRF+"' AND a.cod_committente='"+GLOBAL_CODCOMM+"' ";
                            // For example " AND  b.cod_tipo_vino='A' " limits the subquery to
                            // operations that have a movement of product A.
                            if (!where.equals(""))
                                str+= where;
                            str+= "GROUP BY a.id ) AS a "+
                            "LEFT JOIN c_operazioni AS l ON a.id=l.id "+
                            "LEFT JOIN c_movimenti AS b ON l.id=b.id_oper "+
                            "LEFT JOIN c_movimenti_lotti AS c ON b.id=c.id_mov "+
                            "WHERE l.azienda='"+GLOBAL_AZIENDA+"' AND l.sotto_az='"+GLOBAL_SOTTOAZZ+"' "+
                            "AND l.icqrf='"+GLOBAL_ICQRF+"' AND l.cod_committente='"+GLOBAL_CODCOMM+"' ";
       strSQL.add(str);
       tipoSQL.add("select");
       // The statement is wrapped in the JSON built by util and sent as "dbInteraction#@" plus
       // that JSON. A reply that contains "#ERR:" anywhere is treated as an error; any other reply
       // is parsed as an array of row objects.
       String strJson = util.makeStringJsonDB ("OFF",tipoSQL, strSQL, null, null, lastID, null); 
       String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);
       if (!data_select.contains("#ERR:")){
           JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select); 
           List<Map> data=new ArrayList<>();;
           for (int i=0;i<arrayJson.length();i++){
                JSONObject rec = arrayJson.getJSONObject(i);
                
                // Every occurrence of the text "null" is blanked in the optional fields. qta and
                // litri are read as doubles and turned back into text, so a quantity of 12 shows
                // as "12.0".
                lista.add(new ColumnTableRintracciabilita(rec.get("id").toString(),rec.getString("data_oper")
                        ,rec.getString("cod_oper"),rec.getString("prod_stato"),rec.getString("cod_tipo_vino")
                        ,rec.getString("num_prot_ido").replace("null", ""),rec.getString("data_ido").replace("null", "")
                        ,rec.getString("ente_cert").replace("null", ""),rec.getString("cod_lotto").replace("null", "")
                        ,rec.getDouble("qta")+""
                        ,rec.getDouble("litri")+""
                        ,rec.get("pezzi").toString().replace("null", "")
                ));
            }
            
       }else{
           // The server's error text is shown as is in an error alert.
           util.alertWindow(AlertType.ERROR,"ERRORE", "",data_select);
       }
     
    }
    
    /**
     * Loads the products whose sian_cod_stato_fisico is '2' or '3' in the current scope, as code
     * and description pairs. Rows with a blank description are still loaded, but the product
     * listener ignores them when chosen.
     */
    private void setComboProdotto() throws JSONException{
       List<String> strSQL = new ArrayList<String>();; //array delle istruzioni SQL
       List<String> tipoSQL = new ArrayList<String>();  //insert, update delete
       List<Boolean> lastID= new ArrayList<Boolean>();
       strSQL   =new ArrayList<String>();
       tipoSQL  =new ArrayList<String>();
       lastID   = new ArrayList<Boolean>();
       lastID.add(false);
       
       // Cleared first, so calling this again replaces the products instead of adding duplicates.
       items.clear();
       
       String str = "SELECT id,codice,descrizione FROM gen_tipo_vino_ana "+
                    "WHERE (sian_cod_stato_fisico='2' OR sian_cod_stato_fisico='3') AND "+
                            "azienda='"+GLOBAL_AZIENDA+"' AND sotto_az='"+GLOBAL_SOTTOAZZ+"' "+
                            "AND icqrf='"+GLOBAL_ICQRF+"' AND cod_committente='"+GLOBAL_CODCOMM+"'"
                        + "";
             
           
       strSQL.add(str);
       tipoSQL.add("select");
       String strJson = util.makeStringJsonDB ("OFF",tipoSQL, strSQL, null, null, lastID, null); 
       String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);
       if (!data_select.contains("#ERR:")){
           JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select); 
           List<Map> data=new ArrayList<>();;
           for (int i=0;i<arrayJson.length();i++){
                JSONObject rec = arrayJson.getJSONObject(i);
                items.add(
                    new CodiceDescrizione(
                            rec.getString("codice"), 
                            rec.getString("descrizione"))
                );
            }
            
       }else{
           util.alertWindow(AlertType.ERROR,"ERRORE", "",data_select);
       }
     
    }
    
    /**
     * Loads each lot code of the given product once, grouped by cod_lotto. Because b.cod_lotto<>''
     * sits in the WHERE, movements with no lot row drop out despite the LEFT JOIN. Each lot item
     * carries an empty description.
     */
    private void setLotto(String prodotto) throws JSONException{
       List<String> strSQL = new ArrayList<String>();; //array delle istruzioni SQL
       List<String> tipoSQL = new ArrayList<String>();  //insert, update delete
       List<Boolean> lastID= new ArrayList<Boolean>();
       strSQL   =new ArrayList<String>();
       tipoSQL  =new ArrayList<String>();
       lastID   = new ArrayList<Boolean>();
       lastID.add(false);
       
       // Cleared before the request, so the lot combo ends up empty if the server reports an
       // error.
       items2.clear();
       
       String str = "SELECT b.cod_lotto,b.id FROM c_movimenti AS a"+
                    " LEFT JOIN c_movimenti_lotti AS b ON a.id=b.id_mov "+
                    "WHERE a.cod_tipo_vino='"+escapeSql(prodotto)+"' AND b.cod_lotto<>''  "+
                            "AND a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' "+
                            "AND a.icqrf='"+GLOBAL_ICQRF+"' AND a.cod_committente='"+GLOBAL_CODCOMM+"' "
                        + " GROUP BY b.cod_lotto ";
             
           
       strSQL.add(str);
       tipoSQL.add("select");
       String strJson = util.makeStringJsonDB ("OFF",tipoSQL, strSQL, null, null, lastID, null); 
       String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);
       
       if (!data_select.contains("#ERR:")){
           JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select); 
           List<Map> data=new ArrayList<>();;
           for (int i=0;i<arrayJson.length();i++){
                JSONObject rec = arrayJson.getJSONObject(i);
                items2.add(
                    new CodiceDescrizione(
                            rec.getString("cod_lotto"), 
                            "")
                );
            }
            
       }else{
           util.alertWindow(AlertType.ERROR,"ERRORE", "",data_select);
       }
     
    }
    
    /**
     * Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal:
     * O'Neil becomes O''Neil and a\b becomes a\\b. String.valueOf turns a null argument into the
     * text "null" instead of throwing.
     */
    private static String escapeSql(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }
    
    @FXML
    void btnStampa(ActionEvent event) {

        

    }

    /**
     * Clears both selections, which the listeners receive as null and ignore. It then empties both
     * tables and the lot list, but keeps the product list so a new product can be chosen at once.
     */
    @FXML
    void btnResetta(ActionEvent event) {
        lista_left.clear();
        cmbx_lotto.getSelectionModel().clearSelection();
        cmbx_prodotto.getSelectionModel().clearSelection();
        lista.clear();
        items2.clear();
    }
    
    
}
