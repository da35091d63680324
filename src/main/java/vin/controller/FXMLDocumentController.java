/*
 * Drives the main application window: it holds the session context in static GLOBAL_ fields that
 * other classes read, builds the tab set that fits the logged-in user, and handles the close,
 * minimize and server or client update actions. setVariabili must run before setTabsNavigator and
 * startUpdate, because every server request here is addressed with GLOBAL_IP and GLOBAL_PORT and
 * the user query uses GLOBAL_UTENTE. initialize must run first of all, because it creates the
 * static util that builds every database request. Each query is wrapped into JSON by
 * util.makeStringJsonDB and sent as "dbInteraction#@" plus that JSON through sk1Comm; any reply
 * containing "#ERR:" is treated as a failure. After the tabs exist, a selection listener keeps
 * GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, GLOBAL_ICQRF, GLOBAL_MAGAZZINO and GLOBAL_CODCOMM in step with
 * the selected tab by parsing tab ids.
 */
package vin.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTextField;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableCodiceDescrizione;
import vin.Class.Ricerca;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.SQLutil;
import vin.Uility.Utility;
import vin.Wbs;
import vin.update.Update;

public class FXMLDocumentController implements Initializable {

    /**
     * These statics are shared by every class that reads them. The selection listener in
     * initialize overwrites GLOBAL_AZIENDA and GLOBAL_SOTTOAZZ, so after the first tab change they
     * reflect the selected company tab rather than the values passed to setVariabili.
     */
    public static String GLOBAL_AZIENDA="";
    public static String GLOBAL_SOTTOAZZ="";
    public static String GLOBAL_ICQRF="";
    public static String GLOBAL_CODCOMM="";
    /**
     * Every ServerEsecuteRequest and download call in this class uses GLOBAL_IP with GLOBAL_PORT.
     * They stay empty and 0 until setVariabili assigns them.
     */
    public static String GLOBAL_IP="";
    public static String GLOBAL_MAGAZZINO="";
    public static String GLOBAL_UTENTE="";
    public static String GLOBAL_CODICEMEXAL="";
    /**
     * setTabsNavigator compares GLOBAL_TIPOPROVENIENZA with exactly "MA", "MD", "MX", "DX" and
     * "ET" to choose which tabs to open. Any other value opens no tab for a non-admin user.
     */
    public static String GLOBAL_TIPOPROVENIENZA="";
    /**
     * GLOBAL_QTA and GLOBAL_LOTTO are read only by the "ET" branch of setTabsNavigator, which
     * passes them to setETICFromMX.
     */
    public static String GLOBAL_QTA="";
    public static String GLOBAL_LOTTO="";
    public static int GLOBAL_PORT=0;
    
    
    public static ToastFXMessages toast=new ToastFXMessages();
    public static JsonUtils jsonUtil=new JsonUtils();
    public static Ricerca ricerca=new Ricerca();
    public static SQLutil sqlUtil=new SQLutil();
    /**
     * Set only through setStage. closeProgram and the minimize handler do not use it; they reach
     * the window through stack's scene instead.
     */
    public Stage sage;
    Wbs vn=new Wbs();  

    /**
     * A single static communicator carries every request this controller makes, including the
     * database queries, update commands and file download.
     */
    public static Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    /**
     * Assigned in initialize. setTabsNavigator, getTipoOperazioneFromId, checkAziendeUtente and
     * startUpdate all dereference it, so initialize must already have run when they are called.
     */
    public static Utility util;
    @FXML public Hyperlink hyperlinkFN;
    @FXML public ImageView imageview_aggiornamento;
    
    @FXML public Button btn_aggiornamento;
    /**
     * The update button handler acts only when this equals "start_download" or "start_update".
     * With the initial empty string, clicking the button does nothing.
     */
    public String flag_aggiornamento="";
    
    /**
     * showFiles fills these lists, and each holds at most one entry: the earliest-modified
     * Accise.exe found so far and its path, at the same index. They are static and never reset
     * before a scan, so a later scan compares against the result of an earlier one.
     */
    static final List<Date> dates = new ArrayList<>();
    static final List<String> pathes = new ArrayList<>();
    
    @FXML Label label_utente;
    
   
    
    public static String GLOBAL_themeDark = "";
    public static String GLOBAL_themeLight = "";
    public static String GLOBAL_themeDefault = "";
    
    String GLOBAL_themeDark_Home = "";
    String GLOBAL_themeLight_Home = "";
    String GLOBAL_themeDefault_Home = "";
    
    @FXML
    private VBox vboxNews;
    @FXML 
    private Button btn_close;
    @FXML 
    private Button btn_minimize;
    
    //MENU ITEMS
    @FXML MenuItem menu_programmi;
    @FXML MenuItem menu_stampe;
    @FXML MenuItem menu_operazioni;
    @FXML MenuItem menu_mexal;
    @FXML MenuItem menu_anagrafica;
    @FXML MenuItem menu_sian;
    
    @FXML 
    public WebView webview;
    
    
    @FXML MenuItem menu_stampeVasiVinari;

    
    @FXML
    public TabPane tabs_navigator;
    
    /**
     * Maps a view name to the tab built from it. put replaces an entry with the same key, so
     * repeated keys such as "NavigatorSottoAz.fxml" keep only the last tab added.
     */
    public Map<String, Tab> openTabs = new HashMap<>();
    /**
     * Reassigned for every view loaded. getController must be called on the loader that loaded
     * that view before it is replaced, as each branch of setTabsNavigator does immediately after
     * load.
     */
    private FXMLLoader fXMLLoader = new FXMLLoader();
    
     @FXML 
    public StackPane stack;
    
    public void setStage(Stage stage){
       sage=stage; 
    }
    
    
    /**
     * Stops background work before closing the window so it does not keep running on its own.
     * tabNewsController is non-null only after the MX/DX branch of setTabsNavigator, and Wbs.upd
     * only after startUpdate found matching versions. The window is taken from stack's scene, so
     * stack must already be attached to a shown scene.
     */
    public void closeProgram(){
        if(tabNewsController!=null) tabNewsController.srv.stopTask();
        if(Wbs.upd!=null) Wbs.upd.stopTask();
        Stage stage = (Stage) stack.getScene().getWindow();
        stage.close();
    }
    
    @FXML
    public void handleCloseButtonAction(ActionEvent event) throws IOException {
        
        // The confirmation dialog is laid over stack. Only OK calls closeProgram; dismissing the
        // dialog in any other way leaves the application running.
        JFXDialogLayout dialogLayout = new JFXDialogLayout();
		dialogLayout.setHeading(new Text("EXIT"));
                dialogLayout.setBody(new Text("Confermi l'uscita dal programma ?"));
		final JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
                dialog.setStyle("-fx-background-color: #333333");
		JFXButton btn = new JFXButton("OK");
		btn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				closeProgram();
                                dialog.close();
			}
		});
		dialogLayout.setActions(btn);
		dialog.setDialogContainer(stack);
                dialog.show();
    }

    
      @FXML
    public void handleMinimizeButtonAction(ActionEvent event){
        // The stage is iconified rather than hidden, so it stays available from the task bar.
        Stage stage = (Stage) stack.getScene().getWindow();
        stage.setIconified(true);
      
     }
    
    /**
     * Walks the tree depth-first and recurses into every directory. For each file named exactly
     * "Accise.exe", it keeps only the one with the earliest lastModified time. For example, a
     * match modified at 10:00 followed by one modified at 09:00 first seeds the lists with 10:00,
     * then replaces them with 09:00. A later match with an equal time is ignored.
     */
    static public void showFiles(File[] files) {
                 for (File file : files) { 
            if (file.isDirectory()) { 
                showFiles(file.listFiles());
            } else {
                if(file.getName().equals("Accise.exe")){
                      
                 SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                 Date dt = new Date(file.lastModified());
                   // The first match seeds both lists, and every later match is only compared
                   // against index 0.
                   if(dates.size()>0){
                  //Comparing if a is smaller
                     if(dates.get(0).after(dt)) {
                         // The date and the path are cleared and re-added together so the two
                         // lists stay aligned at index 0.
                         dates.clear();
                         dates.add(dt);
                         pathes.clear();
                         pathes.add(file.getPath());
                         
                     }
                 }else{
                       dates.add(dt);
                       pathes.add(file.getPath());
                 }
               
                }
            }
        }
    }
    
    
    /**
     * Asks the server whether GLOBAL_UTENTE exists in gen_utenti, then opens tabs in one of
     * several branches. The admin username gets the administration tabs. A non-empty user gets
     * tabs chosen by GLOBAL_TIPOPROVENIENZA. No matching row shows a dialog whose OK ends the
     * process. A reply containing "#ERR:" opens nothing and shows nothing.
     */
    public void setTabsNavigator() throws IOException, JSONException, ParseException,
                         FileNotFoundException, URISyntaxException{
        int ad=0;
        List<String> tipoSQL = new ArrayList<>(); 
        List<String> strSQL = new ArrayList<>(); 
        List<Integer> lenghtBidimensionalArray=new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        
        String [][] tipo_ins=null;
        String [][] valore=null;
        lastID.add(false);
        
        // Doubling single quotes keeps the name inside the SQL string literal; for example, O'Neil
        // becomes 'O''Neil'. String.valueOf turns a null user into the text "null" instead of
        // throwing.
        strSQL.add("SELECT administrator FROM gen_utenti WHERE  username='"+String.valueOf(GLOBAL_UTENTE).replace("'", "''")+"'");
        tipoSQL.add("select");
        
        // tipoSQL, strSQL and lastID are parallel lists with one entry per statement; here there
        // is a single select.
        String strJson = util.makeStringJsonDB("OFF", tipoSQL,strSQL,null, null, lastID,null);
         String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
         if(!data_select.contains("#ERR:")){
        Double sald = 0.0;    
        JSONArray arrayo;
           arrayo = jsonUtil.strJsonToJSONArray(data_select);
            // Only the row count matters. The administrator column is not read, and the admin tabs
            // are chosen by username alone.
            if(arrayo.length()>0){
        
         // The username is compared trimmed and ignoring case, so " AdminWBS " also selects this
         // branch.
         if(GLOBAL_UTENTE.trim().toLowerCase().equals("adminwbs")){
              //c'è l admin dunque si abilita profilo
             tabs_navigator.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
             fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/admin_profilo.fxml"));
         
             Parent root = (Parent) fXMLLoader.load();
             Tab pane = new Tab("PROFILO");
             pane.setContent(root);
             pane.setClosable(false);
             tabs_navigator.getTabs().add(pane);
             // Only PROFILO is selected. The tabs added after it open behind it in the order they
             // are added.
             tabs_navigator.getSelectionModel().select(pane);
             openTabs.put("admin_profilo.fxml", pane);
             
             //UTENTI
             tabs_navigator.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
             fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/admin_utenti.fxml"));
         
              root = (Parent) fXMLLoader.load();
              pane = new Tab("UTENTI");
             pane.setContent(root);
             pane.setClosable(false);
             tabs_navigator.getTabs().add(pane);
             openTabs.put("admin_utenti.fxml", pane);
             
             //ICQRF
             tabs_navigator.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
             fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/admin_icqrf.fxml"));
         
              root = (Parent) fXMLLoader.load();
              pane = new Tab("ICQRF");
             pane.setContent(root);
             pane.setClosable(false);
             tabs_navigator.getTabs().add(pane);
             openTabs.put("admin_icqrf.fxml", pane);
             
             //PARAMETRI
             tabs_navigator.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
             fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/admin_settings.fxml"));
         
             root = (Parent) fXMLLoader.load();
              pane = new Tab("PARAMETRI");
             pane.setContent(root);
             pane.setClosable(false);
             tabs_navigator.getTabs().add(pane);
             openTabs.put("admin_settings.fxml", pane);
             
             //INVIO SIAN
             tabs_navigator.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
             fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/admin_inviosian.fxml"));
         
              root = (Parent) fXMLLoader.load();
             pane = new Tab("INVIO SIAN");
             pane.setContent(root);
             pane.setClosable(false);
             tabs_navigator.getTabs().add(pane);
             openTabs.put("admin_inviosian.fxml", pane);
             
              //MODULI
             tabs_navigator.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
             fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/admin_moduli.fxml"));
             root = (Parent) fXMLLoader.load();
              pane = new Tab("MODULI");
             pane.setContent(root);
             pane.setClosable(false);
             tabs_navigator.getTabs().add(pane);
             openTabs.put("admin_moduli.fxml", pane);
             

         }else if(!GLOBAL_UTENTE.trim().toLowerCase().equals("adminwbs") && !GLOBAL_UTENTE.trim().equals("") && GLOBAL_TIPOPROVENIENZA.equals("MA")  ) { 
              tabs_navigator.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
             fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));//AnagProdotti
         
             Parent root = (Parent) fXMLLoader.load();
             Tab pane = new Tab("PRODOTTI");
             pane.setContent(root);
             pane.setClosable(false);
             tabs_navigator.getTabs().add(pane);
             tabs_navigator.getSelectionModel().select(pane);
             openTabs.put("AnagProdotti.fxml", pane);
             AnagProdottiController contr = (AnagProdottiController) fXMLLoader.getController();
             contr.modificacreaProdottodaMexal(GLOBAL_CODICEMEXAL);
             
         }else if(!GLOBAL_UTENTE.trim().toLowerCase().equals("adminwbs") && !GLOBAL_UTENTE.trim().equals("") && GLOBAL_TIPOPROVENIENZA.equals("MD")  ) { 
             //AVVIO TAB DA DOCUMENTI
             String id_operazione =GLOBAL_CODICEMEXAL;
             // In this branch GLOBAL_CODICEMEXAL holds an operation id. An empty result means the
             // lookup found no row or the server returned an error, and that leads to the dialog
             // below.
             String tipo_oper=getTipoOperazioneFromId(id_operazione).toUpperCase();//ES. USSD -->  USSD
             if(!tipo_oper.equals("")){
                  tabs_navigator.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
                  // The view name is built from the code; for example, "USSD" loads
                  // /vin/view/TabUSSD.fxml. A code without a matching resource leaves the loader
                  // without a location, and load fails.
                  fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/Tab"+tipo_oper+".fxml"));
                  Parent root = (Parent) fXMLLoader.load();
                  Tab pane = new Tab(tipo_oper);
                  pane.setContent(root);
                  pane.setClosable(false);
                  tabs_navigator.getTabs().add(pane);
                  tabs_navigator.getSelectionModel().select(pane);
                  openTabs.put("AnagProdotti.fxml", pane);
               // Only USSD, CASD and AUCO controllers receive the id through modifica. Any other
               // code opens its tab without loading an operation. A non-numeric id makes
               // Integer.parseInt throw NumberFormatException.
               switch(tipo_oper){
                   case "USSD":  
                       TabUSSDController contr = (TabUSSDController) fXMLLoader.getController();
                       contr.modifica(Integer.parseInt(id_operazione));
                       break;   
                     case "CASD":  
                          TabCASDController contr2 = (TabCASDController) fXMLLoader.getController();
                         contr2.modifica(Integer.parseInt(id_operazione));
                       break;  
                      case "AUCO":
                         TabAUCOController contr3 = (TabAUCOController) fXMLLoader.getController();
                         contr3.modifica(Integer.parseInt(id_operazione));
                       break;   
               }
             }else{
                 //modale causa operazione non presente
                            JFXDialogLayout dialogLayout = new JFXDialogLayout();
                            dialogLayout.setHeading(new Text("Operazione non presente"));
                            final JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
                            dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");

                            JFXButton btn = new JFXButton("OK");
                            btn.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent event) {
                                                    System.exit(0);
                                                    dialog.close();
                                            }
                            });
                            btn.setPadding(new Insets(5));
                            btn.setStyle("-fx-background-color: #00A65A;" +
                                                            "-fx-text-fill: #FFFFFF;" +

                                                            "-fx-font-weight: bold;-fx-font-size: 14px;");
                            HBox actionsBox=new HBox();
                            actionsBox.getChildren().add(btn);
                            actionsBox.setSpacing(5);
                            dialogLayout.setActions(actionsBox);
                            dialog.setDialogContainer(stack);

                            dialog.show();
             }
         } else if(!GLOBAL_UTENTE.trim().toLowerCase().equals("adminwbs") && !GLOBAL_UTENTE.trim().equals("") && (GLOBAL_TIPOPROVENIENZA.equals("MX") || GLOBAL_TIPOPROVENIENZA.equals("DX"))   ) { 
                  
                 //////NEWS HOME
               try {
                    // The id "NEWS" tells the selection listener to skip this tab, so selecting it
                    // does not touch the company globals.
                    tabs_navigator.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);    
                    fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/news.fxml"));
                    Parent root = (Parent) fXMLLoader.load();
                    Tab pane = new Tab("HOME");
                    pane.setContent(root);
                    pane.setId("NEWS");
                    pane.setClosable(false);
                    tabs_navigator.getTabs().add(pane);
                    tabs_navigator.getSelectionModel().select(pane);
                    openTabs.put("home.fxml", pane);
                    // Kept in a field so closeProgram can stop its srv task.
                    tabNewsController = (NewsController) fXMLLoader.getController();

                    // One tab is added per company and sub-company pair returned for the user. The
                    // code has the form "AZIENDA-sotto_az"; for example, "ABC-01" gives azienda
                    // ABC and sotto_az 01. The split keeps only the first two parts, so a sotto_az
                    // that itself contains '-' is cut short.
                    List<ColumnTableCodiceDescrizione> res=checkAziendeUtente(GLOBAL_UTENTE);
                    for(int i=0;i<res.size();i++){
                        String descr=res.get(i).getColumn_descrizione().trim();
                        String []res2=res.get(i).getColumn_codice().split("-");
                        String azienda=res2[0];
                        String sotto_az=res2[1];
                        fXMLLoader=null;
                        fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/NavigatorSottoAz.fxml"));
                        root = (Parent) fXMLLoader.load();
                        Tab pane2 = new Tab(descr);
                        pane2.setClosable(false);
                        pane2.setContent(root);

                        // The tab id repeats the "AZIENDA-sotto_az" code. The selection listener
                        // splits it again to set GLOBAL_AZIENDA and GLOBAL_SOTTOAZZ.
                        pane2.setId(res.get(i).getColumn_codice());
                        tabs_navigator.getTabs().add(pane2);
                        openTabs.put("NavigatorSottoAz.fxml", pane2);
                      
                        //passo azienda sotto_azz e utente	
                        tabNavigatorController = (NavigatorSottoAzController) fXMLLoader.getController();
                        // Each company tab gets its own controller, and this field ends up
                        // pointing at the last one created.
                        tabNavigatorController.setTabs(GLOBAL_UTENTE,azienda,sotto_az);

                    }
                  

                        
                    } catch (JSONException ex) {
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    }

                 ///////END NEWS HOME
         }else if(!GLOBAL_UTENTE.trim().toLowerCase().equals("adminwbs") && !GLOBAL_UTENTE.trim().equals("") && GLOBAL_TIPOPROVENIENZA.equals("ET")  && !"".equals(GLOBAL_CODICEMEXAL)) { 
             tabs_navigator.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
             fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/TabETIC.fxml"));
             Parent root = (Parent) fXMLLoader.load();
             Tab pane = new Tab("ETIC");
             pane.setContent(root);
             pane.setClosable(false);
             tabs_navigator.getTabs().add(pane); 
             tabs_navigator.getSelectionModel().select(pane);
             openTabs.put("TabETIC.fxml", pane);
             TabETICController contr = (TabETICController) fXMLLoader.getController();
             // The code, quantity and lot set by setVariabili are passed on unchanged.
             contr.setETICFromMX(GLOBAL_CODICEMEXAL,GLOBAL_QTA,GLOBAL_LOTTO); 
         }
         
    }else{
                 //UTENTE INESISTENTE
            JFXDialogLayout dialogLayout = new JFXDialogLayout();
            dialogLayout.setHeading(new Text("UTENTE non abilitato"));
            final JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
            dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");

            JFXButton btn = new JFXButton("OK");
            btn.setOnAction(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                            System.exit(0);
                                            dialog.close();
                                    }
                    });
            btn.setPadding(new Insets(5));
            btn.setStyle("-fx-background-color: #00A65A;" +
                                            "-fx-text-fill: #FFFFFF;" +

                                            "-fx-font-weight: bold;-fx-font-size: 14px;");
            HBox actionsBox=new HBox();
            actionsBox.getChildren().add(btn);
            actionsBox.setSpacing(5);
            dialogLayout.setActions(actionsBox);
            dialog.setDialogContainer(stack);

            dialog.show();
         }
         }
    
    }
    
    
    /**
     * Returns the sian_cod_oper joined to the c_operazioni row with the given id. If several rows
     * come back, the last one wins. The result is "" when the reply contains "#ERR:" or has no
     * rows.
     */
    private String getTipoOperazioneFromId(String id_oper) throws JSONException{
         String cod_oper = "";
            List<String> tipoSQL = new ArrayList<>(); 
            List<String> strSQL = new ArrayList<>();  
          List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        
             String [][] tipo_ins=null;
                  String [][] valore=null;
                  lastID.add(false);
                  // The id is placed in the SQL as a bare number literal, without quotes, so it is
                  // expected to be numeric.
                  strSQL.add("SELECT b.sian_cod_oper FROM c_operazioni AS a LEFT JOIN gen_t_oper_sian AS b ON a.cod_oper=b.tipo_oper WHERE a.id="+id_oper);
                  tipoSQL.add("select");
                  String strJson = util.makeStringJsonDB("OFF", tipoSQL,strSQL,null, null, lastID,null);
                  String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
             
             if(!data_select.contains("#ERR:")){
            Double sald = 0.0;    
            JSONArray arrayo;
            arrayo = jsonUtil.strJsonToJSONArray(data_select);
           if(arrayo.length()>0){
                 for (int k = 0; k < arrayo.length(); k++) {
                        JSONObject recr = arrayo.getJSONObject(k);
                        cod_oper=recr.getString("sian_cod_oper"); 
                        
                }
           }
         }
            return cod_oper;
    }
    /**
     * Returns one entry per gen_utenti_conf row linked to the username. Each entry has the code
     * "AZIENDA-sotto_az" and the description "AZIENDA(sotto_az)", with azienda upper-cased and
     * sotto_az kept as returned. For example, "abc" and "01" give "ABC-01" and "ABC(01)". An error
     * reply shows an alert and returns an empty list; a row missing either field makes the method
     * return null.
     */
    private List<ColumnTableCodiceDescrizione> checkAziendeUtente(String utente) throws JSONException{
        List<ColumnTableCodiceDescrizione> res = new ArrayList<>();
        List<String> tipoSQL = new ArrayList<>(); 
        List<String> strSQL = new ArrayList<>();  
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        
        String data_select="";
         lastID.add(false);
         // As in setTabsNavigator, doubled quotes keep the username inside its SQL literal.
         String str="SELECT g.azienda,g.sotto_az FROM gen_utenti_conf AS g LEFT JOIN gen_utenti AS k ON g.id_utente=k.id  WHERE k.username='"+String.valueOf(utente).replace("'", "''")+"' ";
         strSQL.add(str);
         tipoSQL.add("select");
         // This query passes a one-element length list holding 0, where the other queries here
         // pass null.
         lenghtBidimensionalArray.add(0);
         
        String strJson = util.makeStringJsonDB("OFF", tipoSQL,strSQL,null, null, lastID,lenghtBidimensionalArray);   
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT, "dbInteraction#@"+strJson);
        
         if(!data_select.contains("#ERR:")){ 
             res.clear();
         JSONArray arrayJson; 
        
            arrayJson=jsonUtil.strJsonToJSONArray(data_select);
              for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        String azienda=rec.getString("azienda").toUpperCase();
                        String sotto_az=rec.getString("sotto_az");
                        // The row position i is passed as the first value of each entry.
                        res.add(new ColumnTableCodiceDescrizione(i,
                                    azienda.toUpperCase()+"-"+sotto_az, azienda.toUpperCase()+"("+sotto_az+")"));
                        
                    } catch (JSONException ex) {
                        return null;
                    }       
        } 
          }else{
                  util.alertWindow(stack, data_select, "ERRORE", "ERRORE" );
           }
        
        return res;
    }
    
    
    /**
     * Creates util and its log file before anything else, because the handlers and later methods
     * rely on it. It then wires the hover cursors, the tab selection listener and the update
     * button. Any exception thrown during setup is written to the application log through
     * util.writeLog.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    try {
            util=new Utility();
            util.createFileLog();
            
                    
         btn_close.setOnMouseEntered(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent t) {
            Node n = (Node) t.getSource();
            n.setCursor(Cursor.HAND);

            }
           });
         
        
         btn_minimize.setOnMouseEntered(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent t) {
            Node n = (Node) t.getSource();
            n.setCursor(Cursor.HAND);

            }
           });
        
        
        // On every tab change, a tab with an id other than "NEWS" is split into azienda and
        // sotto_az, and the ICQRF, warehouse and committente values are reset. Those values are
        // then refilled from the inner tab that is selected. Tabs without an id, such as the admin
        // or ETIC tabs, leave all the globals as they were.
        tabs_navigator.getSelectionModel().selectedItemProperty().addListener(
                 new ChangeListener<Tab>() {
                     @Override
                     public void changed(ObservableValue<? extends Tab> ov, Tab t, Tab t1) {
                                    
                         if (t1 != null) {
                             String f= tabs_navigator.getSelectionModel().getSelectedItem().getId();
                             if(f!=null && !f.equals("NEWS")){
                               String[] res=f.split("-");
                                 GLOBAL_AZIENDA=res[0];
                                 GLOBAL_SOTTOAZZ=res[1];
                                 // These are cleared first, so if no inner TabPane is found, or
                                 // its tab id is "nullo", they stay empty for the new company.
                                 GLOBAL_CODCOMM="";GLOBAL_ICQRF="";  GLOBAL_MAGAZZINO="";
                                 System.out.println(GLOBAL_AZIENDA+"-"+GLOBAL_CODCOMM+"-"+GLOBAL_SOTTOAZZ+"-"+GLOBAL_ICQRF+"-"+GLOBAL_MAGAZZINO);
        
                                 // The content of a tab with an id is assumed to be an AnchorPane;
                                 // any other content type throws ClassCastException here.
                                 AnchorPane fe=(AnchorPane)t1.getContent();
                                 fe.getChildren().stream()
                                 .filter((nodeIn) -> nodeIn instanceof TabPane)
                                 .forEach((nodeIn) -> {
                                   
                                    // The inner id has the form "icqrf-magazzino" or
                                    // "icqrf-magazzino-cod_comm". For example, "IT1-M2-C3" gives
                                    // icqrf IT1, magazzino M2 and cod_comm C3, while "IT1-M2"
                                    // leaves cod_comm empty. An inner TabPane with no selected tab
                                    // makes getId throw NullPointerException.
                                    String h=((TabPane)nodeIn).getSelectionModel().getSelectedItem().getId();
                                 if(h!=null && !h.equals("nullo") ){
                                    String[] rt=h.split("-");
                                     String icqrf=rt[0];
                                     String magazzino=rt[1];
                                     
                                     String cod_comm="";
                                     if(rt.length==3) {
                                          cod_comm=rt[2];
                                        }
                                    
                                  
                                    GLOBAL_CODCOMM=cod_comm;
                                    GLOBAL_ICQRF=icqrf;
                                    GLOBAL_MAGAZZINO=magazzino;
                                    System.out.println(GLOBAL_AZIENDA+"-"+GLOBAL_CODCOMM+"-"+GLOBAL_SOTTOAZZ+"-"+GLOBAL_ICQRF+"-"+GLOBAL_MAGAZZINO);
                          }
                                 
                        });
                     }
                             
                     }
                 }
         });
        
        
      // Acts only for the admin username, compared ignoring case but without trimming. The value
      // of flag_aggiornamento picks between the download step and the install step.
      btn_aggiornamento.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
             if(GLOBAL_UTENTE.toLowerCase().equals("adminwbs")){
              // The download starts only if the user types exactly PROCEDI; surrounding spaces are
              // trimmed. Any other text just closes the dialog.
              if(flag_aggiornamento.equals("start_download")){      
                        JFXDialogLayout dialogLayout = new JFXDialogLayout();
                        dialogLayout.setHeading(new Text("Procedere con il download dell'aggiornamento del Server ?\n"+
                        "Alla conferma di questa finestra partirà il download dell'aggiornamento del server.\n"+
                        "Potrete comunque continuare ad utilizzare il programma"));
                           Label txt=new Label("Password (PROCEDI) ");
                        JFXTextField edit=new JFXTextField();
                        HBox bodyBox=new HBox();
                        bodyBox.getChildren().add(txt);
                        bodyBox.getChildren().add(edit);
                        bodyBox.setSpacing(5);
                        bodyBox.setAlignment(Pos.CENTER);
                        dialogLayout.setBody(bodyBox);
                        final JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
                        dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");

                        JFXButton btn = new JFXButton("OK");
                        btn.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            String res=edit.getText().trim();
                            if(res.equals("PROCEDI")){
                                 // The button is disabled and the download animation is shown
                                 // before the request, so a second download cannot be started from
                                 // this button.
                                 btn_aggiornamento.setDisable(true);
                                
                                 Image image = new Image(this.getClass().getResourceAsStream("/vin/images/download.gif"));
                                 imageview_aggiornamento.setImage(image);
                                 
                            // The server reply is not read here.
                            sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "update_download");
                       
                            }
                             dialog.close();
                         }
                        });
                        JFXButton btn2 = new JFXButton("ANNULLA");
                        btn2.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            dialog.close();
                          }
                        });
                        btn.setPadding(new Insets(5));
                        btn2.setPadding(new Insets(5));
                        btn.setStyle("-fx-background-color: #00A65A;" +
                                                        "-fx-text-fill: #FFFFFF;" +
                                                        "-fx-font-weight: bold;-fx-font-size: 14px;");
                        btn2.setStyle("-fx-background-color: #ACACAC;" +
                                                        "-fx-text-fill: #FFFFFF;" +
                                                        "-fx-font-weight: bold;-fx-font-size: 14px;");
                        HBox actionsBox=new HBox();
                        actionsBox.getChildren().add(btn);
                        actionsBox.getChildren().add(btn2);
                        actionsBox.setSpacing(5);

                        dialogLayout.setActions(actionsBox);
                        dialog.setDialogContainer(stack);
                        dialog.show();
              
            } else if(flag_aggiornamento.equals("start_update")){
                     JFXDialogLayout dialogLayout = new JFXDialogLayout();
                        dialogLayout.setHeading(new Text("Procedere con l'aggiornamento del Server ?, "+
                        "Alla conferma di questa finestra l'aggiornamento del server verrà avviato e il client verrà terminato.\n"+
                        "Prima di riaprire il client aspettare qualche minuto."));
                        Label txt=new Label("Password (PROCEDI) ");
                        JFXTextField edit=new JFXTextField();
                        HBox bodyBox=new HBox();
                        bodyBox.getChildren().add(txt);
                        bodyBox.getChildren().add(edit);
                        bodyBox.setSpacing(5);
                        bodyBox.setAlignment(Pos.CENTER);
                        dialogLayout.setBody(bodyBox);
                        final JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
                        dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");

                        JFXButton btn = new JFXButton("OK");
                        btn.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            String res=edit.getText().trim();
                            if(res.equals("PROCEDI")){
                            sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "update_start");
                            System.exit(0);
                            }
                             dialog.close();
                         }
                        });
                        JFXButton btn2 = new JFXButton("ANNULLA");
                        btn2.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            dialog.close();
                          }
                        });
                        btn.setPadding(new Insets(5));
                        btn2.setPadding(new Insets(5));
                        btn.setStyle("-fx-background-color: #00A65A;" +
                                                        "-fx-text-fill: #FFFFFF;" +
                                                        "-fx-font-weight: bold;-fx-font-size: 14px;");
                        btn2.setStyle("-fx-background-color: #ACACAC;" +
                                                        "-fx-text-fill: #FFFFFF;" +
                                                        "-fx-font-weight: bold;-fx-font-size: 14px;");
                        HBox actionsBox=new HBox();
                        actionsBox.getChildren().add(btn);
                        actionsBox.getChildren().add(btn2);
                        actionsBox.setSpacing(5);

                        dialogLayout.setActions(actionsBox);
                        dialog.setDialogContainer(stack);
                        dialog.show();
            }
         }
      }     
          
      });    
      
      
    } catch (IOException ex) {
         // If writing the log fails too, the error goes to java.util.logging instead.
         try {
             util.writeLog(ex.toString());
         } catch (IOException ex1) {
             Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex1);
         }
    } catch (Exception ex) {
          try {
              util.writeLog(ex.toString());
          } catch (IOException ex1) {
              Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex1);
          }
    }
       
    }    
    /**
     * Both are set only by the MX/DX branch of setTabsNavigator and stay null otherwise.
     * closeProgram checks tabNewsController for null before using it.
     */
    NewsController tabNewsController ;
    NavigatorSottoAzController tabNavigatorController;
    
    
    
    /**
     * Asks the server for its release string and compares it with Wbs.VERSION for exact equality.
     * If they differ, the user is asked to update the client. If they are equal, a background
     * Update thread starts. If the reply contains "#ERR:", a Swing error box is shown and the
     * process exits.
     */
    public void startUpdate() throws IOException{
         String str = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "server_release");
        //controllo release rispetto a quella del client in esecuzione
        String client_version=Wbs.VERSION;
        if(!str.contains("#ERR:")){
              if(!str.equals(client_version)){
                   //allert window
                        JFXDialogLayout dialogLayout = new JFXDialogLayout();
                        dialogLayout.setHeading(new Text("Nuova Versione Programma"));
                        Label txt=new Label("Confermi aggiornamento client ?");
                        HBox bodyBox=new HBox();
                        bodyBox.getChildren().add(txt);
                        bodyBox.setSpacing(5);
                        bodyBox.setAlignment(Pos.CENTER);
                        dialogLayout.setBody(bodyBox);
                        final JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
                        // Clicking outside the dialog does not close it, so the user must choose
                        // OK or ANNULLA.
                        dialog.setOverlayClose(false);
                        dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");

                        JFXButton btn = new JFXButton("OK");
                        btn.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            //procedura aggiornameto 
                            String nomeFile = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "get_pathfile_client_download");
                            String br=util.getPathSO();
                            String workingDir = System.getProperty("user.dir"); 
                            if(!nomeFile.contains("#ERR:")){
                                try {
                                    Path p = Paths.get(nomeFile);
                                    String fileName = p.getFileName().toString();
                                    String pathFromSave = nomeFile.trim();
                                    String pathToSave = workingDir +br+"upd"+br+fileName;
                                    String del=workingDir+br+"upd";
                                    // The upd folder is emptied before the download, so it holds
                                    // only the new package when the start script runs.
                                    FileUtils.cleanDirectory(new File(del));
                                    boolean ret=sk1Comm.Sk1fileDownloadRequest(GLOBAL_IP,GLOBAL_PORT, "file_download#@"+pathFromSave, pathToSave);
                                    // The start script is chosen by operating system, and the
                                    // client exits so the script can work on its files. If the
                                    // download fails, the method falls through to dialog.close and
                                    // the client keeps running.
                                    if(ret){
                                          boolean isWindows = SystemUtils.IS_OS_WINDOWS;
                                          if(isWindows){
                                              Runtime.getRuntime().exec(new String[]{workingDir+br+"ClientUpdStart.bat"});
                                          }else{
                                              Runtime.getRuntime().exec(new String[]{workingDir+br+"ClientUpdStart.sh"});
                                          }
                                        System.exit(0);
                                    }
                                } catch (IOException ex) {
                                    Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }else{
                                // A failed path request is reported and then ends the process.
                                util.alertWindow(Alert.AlertType.ERROR,"ERRORE","", nomeFile);
                                System.exit(0);
                            }
                            dialog.close();
                            }
                        });
                        JFXButton btn2 = new JFXButton("ANNULLA");
                        btn2.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // Declining the update closes the program, so an out-of-date client
                            // cannot be used.
                            closeProgram();
                            dialog.close();
                          }
                        });
                        btn.setPadding(new Insets(5));
                        btn2.setPadding(new Insets(5));
                        btn.setStyle("-fx-background-color: #00A65A;" +
                                                        "-fx-text-fill: #FFFFFF;" +
                                                        "-fx-font-weight: bold;-fx-font-size: 14px;");
                        btn2.setStyle("-fx-background-color: #ACACAC;" +
                                                        "-fx-text-fill: #FFFFFF;" +
                                                        "-fx-font-weight: bold;-fx-font-size: 14px;");
                        HBox actionsBox=new HBox();

                        actionsBox.getChildren().add(btn);
                        actionsBox.getChildren().add(btn2);
                        actionsBox.setSpacing(5);

                        dialogLayout.setActions(actionsBox);
                        dialog.setDialogContainer(stack);
                        dialog.show();
              }else{
                   
                     // The thread is stored in Wbs.upd so closeProgram can stop it. It receives
                     // this controller so it can call back into it.
                     Wbs.upd=new Update();
                     Wbs.upd.startThread(this);
              }
        }else{
               JOptionPane.showMessageDialog(null,"Impossibile contattare il Server.", "Configurazione Client ",JOptionPane.ERROR_MESSAGE);
               System.exit(0);
        }
       }

    /**
     * Copies the launch parameters into the static context and shows the user name in
     * label_utente. It must run before setTabsNavigator and startUpdate, which read GLOBAL_IP,
     * GLOBAL_PORT, GLOBAL_UTENTE and GLOBAL_TIPOPROVENIENZA.
     */
    public void setVariabili( String azienda,
                              String sotto_az,
                              String icqrf,
                              String cod_committente,
                              String ip,int port,
                              String magazzino, 
                              String tipo_provenienza,
                              String codice_mexal,
                              String utente,
                              String qta,
                              String lotto) 
            throws JSONException, IOException {
        GLOBAL_AZIENDA=azienda;  
        GLOBAL_ICQRF=icqrf;
        GLOBAL_SOTTOAZZ=sotto_az;
        GLOBAL_CODCOMM=cod_committente;
        GLOBAL_IP=ip;
        GLOBAL_PORT=port;
        GLOBAL_MAGAZZINO=magazzino;
        GLOBAL_TIPOPROVENIENZA=tipo_provenienza;
        GLOBAL_CODICEMEXAL=codice_mexal;
        GLOBAL_UTENTE=utente;
        GLOBAL_QTA=qta;
        GLOBAL_LOTTO=lotto;
        label_utente.setText(GLOBAL_UTENTE);
      
    }
    
    /**
     * Only false has an effect: it disables the six menu items and hides the update button.
     * Passing true does not re-enable anything.
     */
    public void setDisableForm(boolean res){
        if(!res){
              menu_anagrafica.setDisable(true);
              menu_mexal.setDisable(true);
              menu_operazioni.setDisable(true);
              menu_programmi.setDisable(true);
              menu_stampe.setDisable(true);
              menu_sian.setDisable(true);
              btn_aggiornamento.setVisible(false);
        }
    }
    
  
    
}
