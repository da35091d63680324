package vin.controller;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableCodiceDescrizione;
import vin.Class.ColumnTableSearchComponenteMexal;
import vin.Class.ColumnTableTipoVinoAna;
import vin.Class.ColumnTableVarieta;
import vin.Class.Combobox_SIAN_Categoria;
import vin.Class.Combobox_SIAN_Sottozone;
import vin.Class.EditingCellDoubleVarieta;
import vin.Class.EditingCellQtaImbProdotto;
import vin.Class.Product;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.ComboBoxAutoComplete;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class AnagProdottiController implements Initializable {
 
 Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
 JsonUtils jsonUtil = new JsonUtils();
 EditingCellQtaImbProdotto editingCellQtaImbProdotto;
 Utility util;
    
  
 String data_select = "";
 List<String> strSQL, tipoSQL;
 List<Boolean> lastID;
 String strJson = "";
 
 ObservableList<Combobox_SIAN_Categoria> lista_sian_categoria = null;
 ObservableList<CodiceDescrizione> lista_stato_fisico = null;
 ObservableList<CodiceDescrizione> lista_origineuve = null;
 ObservableList<CodiceDescrizione> lista_codicedopigp = null;
 ObservableList<CodiceDescrizione> lista_classificazione = null;
 ObservableList<CodiceDescrizione> lista_atto_certificato = null;
 ObservableList<CodiceDescrizione> lista_colore = null;
 ObservableList<CodiceDescrizione> lista_biologico = null;
 ObservableList<CodiceDescrizione> lista_ebacchus = null;
 ObservableList<CodiceDescrizione> lista_provenienza = null;
 ObservableList<CodiceDescrizione> lista_paeseprov = null;
 ObservableList<CodiceDescrizione> lista_zona_viticola = null;
 ObservableList<CodiceDescrizione> lista_varieta = null;
 ObservableList<CodiceDescrizione> lista_menzioni = null;
 ObservableList<CodiceDescrizione> lista_tenorizuccherini = null;
 ObservableList<CodiceDescrizione> lista_vigneti = null;
 ObservableList<CodiceDescrizione> lista_pratiche_enologiche = null;
 ObservableList<CodiceDescrizione> lista_metodo_pratiche_enologiche = null;
 
 ObservableList<Combobox_SIAN_Sottozone> lista_sottozone = null;
 ObservableList<ColumnTableSearchComponenteMexal> lista_table_search_art_mexal = null;
 ObservableList<ColumnTableTipoVinoAna> lista_table_tipo_vino_ana = null;
 ObservableList<ColumnTableCodiceDescrizione> lista_table_menzioni = null;
 ObservableList<ColumnTableCodiceDescrizione> lista_table_praticheenologiche = null;
 public static ObservableList<ColumnTableVarieta> lista_table_varieta = null;
 ObservableList<ColumnTableCodiceDescrizione> lista_table_paeseprovenienza = null;
 
 EditingCellDoubleVarieta editingCellVarieta;
 @FXML
 ComboBox cmbx_catprod_tipovino;
 
 @FXML
 ComboBox cmbx_codstatfis_tipovino;
 
 @FXML
 ComboBox cmbx_classificazione_tipovino;
 
 @FXML
 ComboBox cmbx_attocert_tipovino;
 
 @FXML
 ComboBox cmbx_colore_tipovino;
 
 @FXML
 ComboBox cmbx_biologico_tipovino;
 
 @FXML
 ComboBox cmbx_codebacchus_tipovino;
  
 @FXML
 ComboBox cmbx_provenienza_tipovino;
 
 @FXML
 ComboBox cmbx_codzonavit_tipovino;
 
 @FXML
 ComboBox cmbx_codsottozona_tipovino;
 
 @FXML
 ComboBox cmbx_origineuve_tipovino;
 
 @FXML
 ComboBox editText_codicevigna_tipovino;
 
 @FXML
 TableView<ColumnTableTipoVinoAna> table_tipo_vino_ana;
 
 @FXML
 TableColumn<ColumnTableTipoVinoAna, String> column_descrizione_ana;
 
 @FXML
 TableColumn<ColumnTableTipoVinoAna, String> column_codice_ana;
 
 @FXML
 TableColumn<ColumnTableTipoVinoAna, Integer> column_id_ana;
 
 @FXML
 TableColumn<ColumnTableTipoVinoAna, String> column_mexal;
     
 @FXML
 TableView<ColumnTableSearchComponenteMexal> table_ricerca_art_mexal;
 
 @FXML
 TableColumn<ColumnTableSearchComponenteMexal, String> column_descrizione_art_mexal;
 
 @FXML
 TableColumn<ColumnTableSearchComponenteMexal, String> column_codice_art_mexal;
 
 @FXML
 TableColumn<ColumnTableSearchComponenteMexal, String> column_iva_art_mexal;
 
 @FXML
 TableColumn<ColumnTableSearchComponenteMexal, String> column_um_art_mexal;
 
 @FXML
 TableColumn<ColumnTableSearchComponenteMexal, String> column_codalt_art_mexal;
 
 @FXML
 TableColumn<ColumnTableSearchComponenteMexal, String> column_qta_art_mexal;
     
 @FXML
 TableColumn<ColumnTableCodiceDescrizione, String> column_codicemenzioni;
 
 @FXML
 TableColumn<ColumnTableCodiceDescrizione, String> column_descrmenzioni;
 
 @FXML
 TableColumn<ColumnTableCodiceDescrizione, String> column_codicepratiche;
 
 @FXML
 TableColumn<ColumnTableCodiceDescrizione, String> column_descrpratiche;
 
 HashMap<String, Product> map;
 
 @Override
 public void initialize(URL url, ResourceBundle rb) 
 {
  try {
   util = new Utility();
   
   
   lista_sian_categoria = FXCollections.observableArrayList();
   lista_stato_fisico = FXCollections.observableArrayList();
   lista_classificazione = FXCollections.observableArrayList();
   lista_atto_certificato = FXCollections.observableArrayList();
   lista_colore = FXCollections.observableArrayList();
   lista_biologico = FXCollections.observableArrayList();
   lista_ebacchus = FXCollections.observableArrayList();
   lista_provenienza = FXCollections.observableArrayList();
   lista_paeseprov = FXCollections.observableArrayList();
   lista_zona_viticola = FXCollections.observableArrayList();
   lista_varieta = FXCollections.observableArrayList();  
   lista_menzioni = FXCollections.observableArrayList();
   lista_tenorizuccherini = FXCollections.observableArrayList();
   lista_pratiche_enologiche = FXCollections.observableArrayList();
   lista_metodo_pratiche_enologiche = FXCollections.observableArrayList();  
   lista_sottozone = FXCollections.observableArrayList(); 
   lista_table_search_art_mexal = FXCollections.observableArrayList();
   lista_table_tipo_vino_ana = FXCollections.observableArrayList();
   lista_vigneti = FXCollections.observableArrayList();  
   lista_table_menzioni = FXCollections.observableArrayList(); 
   lista_table_praticheenologiche = FXCollections.observableArrayList(); 
   lista_table_varieta = FXCollections.observableArrayList(); 
   lista_table_paeseprovenienza = FXCollections.observableArrayList();
   lista_origineuve = FXCollections.observableArrayList();
   lista_codicedopigp = FXCollections.observableArrayList();
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_categoria");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_sian_categoria.add(new Combobox_SIAN_Categoria("", "", ""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = (JSONObject) arrayJson.getJSONObject(i);
      lista_sian_categoria.add(new Combobox_SIAN_Categoria(rec.getString("codice"), rec.getString("descrizione"), rec.getString("unita_di_misura")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    cmbx_catprod_tipovino.setItems(lista_sian_categoria);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_paesiiso");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_origineuve.clear();
    lista_origineuve.add(null);
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = (JSONObject) arrayJson.getJSONObject(i);
      lista_origineuve.add(new CodiceDescrizione(rec.getString("iso3166_1_numeric"), rec.getString("name")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_origineuve_tipovino.setItems(lista_origineuve);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }    
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_stato_fisico");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);    
    lista_stato_fisico.clear();
    lista_stato_fisico.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = (JSONObject) arrayJson.getJSONObject(i);
      lista_stato_fisico.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_codstatfis_tipovino.setItems(lista_stato_fisico);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }   
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_classificazione");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_classificazione.clear();
    lista_classificazione.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = (JSONObject) arrayJson.getJSONObject(i);
      lista_classificazione.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_classificazione_tipovino.setItems(lista_classificazione);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }   
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_atto_certificato");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);    
    lista_atto_certificato.clear();
    lista_atto_certificato.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = (JSONObject) arrayJson.getJSONObject(i);
      lista_atto_certificato.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_attocert_tipovino.setItems(lista_atto_certificato);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }   
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_colore");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_colore.clear();
    lista_colore.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = (JSONObject) arrayJson.getJSONObject(i);
      lista_colore.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    cmbx_colore_tipovino.setItems(lista_colore);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }   
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_biologico");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_biologico.clear();
    lista_biologico.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = (JSONObject) arrayJson.getJSONObject(i);
      lista_biologico.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    cmbx_biologico_tipovino.setItems(lista_biologico);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }   
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_ebacchus");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_ebacchus.clear();
    lista_ebacchus.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = (JSONObject) arrayJson.getJSONObject(i);
      lista_ebacchus.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("paese")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_codebacchus_tipovino.setItems(lista_ebacchus);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_provenienza");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_provenienza.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = (JSONObject) arrayJson.getJSONObject(i);
      lista_provenienza.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_provenienza_tipovino.setItems(lista_provenienza);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }    

   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM gen_vigneti_ana WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" +  FXMLDocumentController.GLOBAL_CODCOMM + "'");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_vigneti.clear();
    lista_vigneti.add(null);
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = (JSONObject) arrayJson.getJSONObject(i);
      lista_vigneti.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    editText_codicevigna_tipovino.setItems(lista_vigneti);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }    
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_zona_viticola");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_zona_viticola.clear();
    lista_zona_viticola.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = (JSONObject) arrayJson.getJSONObject(i);
      lista_zona_viticola.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_codzonavit_tipovino.setItems(lista_zona_viticola);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }    
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_sottozone");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_sottozone.clear();
    lista_sottozone.add(new Combobox_SIAN_Sottozone("","","",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = (JSONObject) arrayJson.getJSONObject(i);
      lista_sottozone.add(new Combobox_SIAN_Sottozone(rec.getString("codice"), rec.getString("descrizione"), rec.getString("descrizione_vino"), rec.getString("tipo_sottozona")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_codsottozona_tipovino.setItems(lista_sottozone);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }     
   
   //combobox autocomplete
   new ComboBoxAutoComplete<>(cmbx_classificazione_tipovino);
   new ComboBoxAutoComplete<>(cmbx_biologico_tipovino);
   new ComboBoxAutoComplete<>(cmbx_catprod_tipovino);
   new ComboBoxAutoComplete<>(cmbx_codebacchus_tipovino);
   new ComboBoxAutoComplete<>(cmbx_codsottozona_tipovino);
   new ComboBoxAutoComplete<>(cmbx_codstatfis_tipovino);
   new ComboBoxAutoComplete<>(cmbx_codzonavit_tipovino);
   new ComboBoxAutoComplete<>(cmbx_colore_tipovino);
   new ComboBoxAutoComplete<>(cmbx_provenienza_tipovino);
   new ComboBoxAutoComplete<>(cmbx_attocert_tipovino);
   new ComboBoxAutoComplete<>(cmbx_origineuve_tipovino);
   
   
   setAnagDefault();
   btn_riprisitna.setVisible(false);
   
   String br = util.getPathSO();
   String workingDir = System.getProperty("user.dir");
   String filename = workingDir + br + "doc" + br + "Matrice.csv";
   map = importMatrix(filename);
   
   cmbx_catprod_tipovino.valueProperty().addListener(new ChangeListener<Combobox_SIAN_Categoria>() {
    @Override
    public void changed(ObservableValue<? extends Combobox_SIAN_Categoria> observable, Combobox_SIAN_Categoria oldValue, Combobox_SIAN_Categoria newValue) {
     Combobox_SIAN_Categoria cat_prod = (Combobox_SIAN_Categoria) cmbx_catprod_tipovino.getSelectionModel().getSelectedItem();
     if(cat_prod == null || cat_prod.equals(""))
     {
      //imposta i valori di default dell'anagrafica
      setAnagDefault();
     }
     else
     {
      String[] arrayString = cat_prod.getCodice().split(Pattern.quote(" "));
      String codice = arrayString[0];
      arrayString = cat_prod.getUnita().split(Pattern.quote(" "));
      String unita = arrayString[0];
      
      Product prodotto = map.get(codice);
      setAnagFromProd(prodotto);
     }
    }
   });   
   
   
   column_descrizione_art_mexal.setCellValueFactory(new PropertyValueFactory("column_descrizione"));
   column_codice_art_mexal.setCellValueFactory(new PropertyValueFactory("column_codice"));
   column_iva_art_mexal.setCellValueFactory(new PropertyValueFactory("column_iva"));
   column_um_art_mexal.setCellValueFactory(new PropertyValueFactory("column_um"));
   column_codalt_art_mexal.setCellValueFactory(new PropertyValueFactory("column_codalt"));
   column_qta_art_mexal.setCellValueFactory(new PropertyValueFactory("column_qta"));
   //consente la modifica della colonna quantita per imballo
   Callback<TableColumn<ColumnTableSearchComponenteMexal, String>, TableCell<ColumnTableSearchComponenteMexal, String>> cellFactoryidoneitaC
           = new Callback<TableColumn<ColumnTableSearchComponenteMexal, String>, TableCell<ColumnTableSearchComponenteMexal, String>>() {
            @Override
            public TableCell call(TableColumn p) {
             editingCellQtaImbProdotto = new EditingCellQtaImbProdotto(null);
             return editingCellQtaImbProdotto;
            }
           };
   column_qta_art_mexal.setCellFactory(cellFactoryidoneitaC);     
   table_ricerca_art_mexal.getSelectionModel().selectedItemProperty().addListener(
           new ChangeListener<ColumnTableSearchComponenteMexal>() {
    @Override
    public void changed(ObservableValue<? extends ColumnTableSearchComponenteMexal> observable, ColumnTableSearchComponenteMexal oldValue, ColumnTableSearchComponenteMexal newValue) {
     if (newValue == null)
     {
      return;
     }
     
     //ritorna un solo componente/prodotto
     if (RigaSelezionata.size() > 0)
     {
      RigaSelezionata.remove(0);
     }
     RigaSelezionata.add(newValue);
     
    }
   });
   
   column_descrizione_ana.setCellValueFactory(new PropertyValueFactory("column_descrizione"));
   column_codice_ana.setCellValueFactory(new PropertyValueFactory("column_codice"));
   column_id_ana.setCellValueFactory(new PropertyValueFactory("column_id"));
   column_mexal.setCellValueFactory(new PropertyValueFactory("column_mexal"));
   refreshLista();
   
   
   table_tipo_vino_ana.setOnMousePressed(new EventHandler<MouseEvent>() {
           @Override
           public void handle(MouseEvent e) {
               if (e.isPrimaryButtonDown() && (e.getClickCount() == 2)) {
                   modificaTipoVino();
               }
           }
       });

   table_tipo_vino_ana.getSelectionModel().selectedItemProperty().addListener((ChangeListener<ColumnTableTipoVinoAna>) (ObservableValue<? extends ColumnTableTipoVinoAna> obs, ColumnTableTipoVinoAna oldSelection, ColumnTableTipoVinoAna newSelection) -> {
           // Quando l'utente seleziona un elemento in table_tipo_vino_ana...
        onTipoVinoSelected(obs, oldSelection, newSelection);
           });
   
   column_codicemenzioni.setCellValueFactory(new PropertyValueFactory("column_codice"));
   column_descrmenzioni.setCellValueFactory(new PropertyValueFactory("column_descrizione"));
   
   column_codicepratiche.setCellValueFactory(new PropertyValueFactory("column_codice"));
   column_descrpratiche.setCellValueFactory(new PropertyValueFactory("column_descrizione"));   
   
   column_codicepaeseprov.setCellValueFactory(new PropertyValueFactory("column_codice"));
   column_descrpaeseprov.setCellValueFactory(new PropertyValueFactory("column_descrizione")); 
   
   column_codicevarieta.setCellValueFactory(new PropertyValueFactory("column_codice"));
   column_descrvarieta.setCellValueFactory(new PropertyValueFactory("column_descrizione"));
   column_percentualevarieta.setCellValueFactory(new PropertyValueFactory("column_percentuale"));
   
   Callback<TableColumn<ColumnTableVarieta, Double>, TableCell<ColumnTableVarieta, Double>> cellFactory
           = new Callback<TableColumn<ColumnTableVarieta, Double>, TableCell<ColumnTableVarieta, Double>>() {
       @Override
       public TableCell call(TableColumn p) {
        editingCellVarieta = new EditingCellDoubleVarieta();
        return editingCellVarieta;
       }
   };    
   
   
   column_percentualevarieta.setCellFactory(cellFactory);

   //salva nella riga la percentuale modificata
   column_percentualevarieta.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTableVarieta, Double>>() {
       @Override
       public void handle(TableColumn.CellEditEvent<ColumnTableVarieta, Double> event) {
           ((ColumnTableVarieta) event.getTableView().getItems().get(event.getTablePosition().getRow()))
               .setColumn_percentuale((Double) event.getNewValue());
       }
   });    
   
  } catch (JSONException | IOException ex) {
   FXMLDocumentController.util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
  }
 } 
}
