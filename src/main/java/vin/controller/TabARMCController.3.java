package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTablePoolCompleta;

public class TabARMCController implements Initializable {
    
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    
    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodotto2;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_1;
    @FXML 
    public TextField editText_prodotto3; 
    @FXML 
    public TextField editText_prodottodescr3; 
    @FXML
    private TableView<ColumnTablePoolCompleta> table_2;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_3;
   

    boolean GESTIONE_VASCHE=false;
    
    @FXML
    void btnAddScarico1(ActionEvent event) { 
         try {  
                 String prodotto = editText_prodotto1.getText().trim();
                 
                 FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                 Stage stage = new Stage();
                 stage.setMaximized(false);
                 stage.setTitle("Vasca");
                 stage.setScene(new Scene((Pane) loader.load()));
                 SearchVasca controller = (SearchVasca) loader.getController();
                 
                 HashMap lis= FXMLDocumentController.util.getParameters();
                 // This local shadows the GESTIONE_VASCHE field, which is never changed. The cast
                 // throws NullPointerException if the parameter map has no such key, and that
                 // exception is not caught here.
                 boolean GESTIONE_VASCHE=(Boolean) lis.get("GESTIONE_VASCHE");
                 
                 if(GESTIONE_VASCHE){                     
                    // With vessel management on, the list shows only vessels holding stock of this
                    // product; otherwise every vessel is grouped by code without filtering by
                    // product.
                    controller.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='"+prodotto.replace("'", "''")+"' ");
                 }
                 else{
                     controller.setSearch(" GROUP BY codice_vaso ", "");
                 }
                 stage.initModality(Modality.APPLICATION_MODAL);
                 stage.setResizable(false);
                 // This blocks until the modal picker closes, so the getters below read what the
                 // user chose; an empty code means nothing was picked.
                 stage.showAndWait();
                 String codiceV=controller.getCodice();
                 String descrV=controller.getDescrizione();
                 Double capacitaV=controller.getCapacita();
                 Double residuoV=controller.getResiduo();
                 Double giacenzaV=controller.getGiacenza();
                 int idV=controller.getID();
                 // A vessel code may appear only once in lista_1; a repeat shows a toast instead
                 // of adding a row.
                 if(!codiceV.equals("")){
                   int s=0;
                   for(int i=0;i<lista_1.size();i++){
                       if(lista_1.get(i).getColumn_codiceVasca().equals(codiceV)){
                           s++;
                       }
                   }
                   if(s==0){
                        // The loaded and unloaded amounts start at 0 rounded to three decimals,
                        // and the row is flagged true, unlike rows in lista_2.
                        lista_1.add(new ColumnTablePoolCompleta(idV,prodotto,"",codiceV,descrV,giacenzaV,capacitaV,"","","","",null,
                                FXMLDocumentController.util.MyMathRound(0D, 3), FXMLDocumentController.util.MyMathRound(0D, 3),true, "","",
                                null,null,"","","",0D,"","","","","","","","","",residuoV));
                        table_1.setItems(lista_1);
                   }
                   else{
                      FXMLDocumentController.toast.startToast ("Vasca già inserita.", "INFORMAZIONE" ,  "INFORMAZIONE");      
                   }
                 }
           } catch (IOException | JSONException | URISyntaxException ex) {
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());             
           }
    }

    @FXML
    void btnCrea(ActionEvent event) { 
        try {                 
                 String prodotto1 = editText_prodotto1.getText().trim();
                 // With an empty first product the registry dialog never opens.
                 if(!prodotto1.equals("")){
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                    Parent rootLayout = (Parent) loader.load();
                    Scene scene = new Scene(rootLayout);
                    Stage stage = new Stage();

                    stage.setTitle("ANAGRAFICA PRODOTTI");
                    stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/registry.png")));
                    stage.setScene(scene);
                    AnagProdottiController controller = (AnagProdottiController) loader.getController();
                    controller.setMyPrimaryStage(stage);
                    controller.setTipoVinoCrea(prodotto1);
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setMaximized(true);
                    stage.setResizable(true);
                    stage.showAndWait();
                    stage.close();
                    String codice=controller.getCodiceTipoVino();
                    // The returned value is discarded.
                    controller.getAttocert();
                    // A code chosen in the registry locks the third product field; no code clears
                    // both fields and makes the field editable again.
                    if(!codice.equals("")){
                        editText_prodotto3.setText(codice);
                        editText_prodottodescr3.setText(controller.getDescrizioneTipoVino());
                        editText_prodotto3.setEditable(false);
                    }else{
                        editText_prodotto3.setText("");
                        editText_prodottodescr3.setText("");
                        editText_prodotto3.setEditable(true);
                    }
                 }
           } catch (Exception ex) {
              FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());             
           }
    }

    @FXML
    void btnDelete1(ActionEvent event) { 
      // The selected index is -1 when nothing is selected, so the delete is skipped.
      int idriga=table_1.getSelectionModel().getSelectedIndex();
      if(idriga!=-1){
          lista_1.remove(idriga);
          table_1.setItems(lista_1);
          table_1.refresh();
      }
    }
    @FXML
    void btnDelete3(ActionEvent event) { 
      int idriga=table_3.getSelectionModel().getSelectedIndex();
      if(idriga!=-1){
          lista_3.remove(idriga);
          table_3.setItems(lista_3);
          table_3.refresh();
      }
    }

    @FXML
    void btnAggiungi2(ActionEvent event) {
         try {
              String prodotto = editText_prodotto2.getText().trim();
                 
              // This first loader and stage are never shown; the dialog actually used is the
              // second one built below, once the unit check passes.
              FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
              Stage stage = new Stage();
              stage.setMaximized(false);
              stage.setTitle("Vasca");
              stage.setScene(new Scene((Pane) loader.load()));
              SearchVasca controller = (SearchVasca) loader.getController();
              
              HashMap lis= FXMLDocumentController.util.getParameters();
              boolean GESTIONE_VASCHE=(Boolean) lis.get("GESTIONE_VASCHE");

              String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
              // These lookups run even when the product is empty; their results are used only
              // after the emptiness check.
              String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
              String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
              double massa=0;
              JSONArray ar;
              JSONObject obj;
              if(!prodotto.equals("")){
                 
                 // The massa stays 0 when the lookup answer contains "#ERR", and with several
                 // records only the last "sian_massa_volumica" is kept.
                 if(sian.contains("#ERR")==false){        
                    ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {                           
                       obj=ar.getJSONObject(i);
                       massa=obj.getDouble("sian_massa_volumica");                          
                    }
                 }
                 // A vessel picker opens only when the unit is litres, or kilograms with a
                 // positive volumetric mass; any other case adds a row with no vessel, using the
                 // stock reported in litres.
                 if(um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa>0)){         
                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = (SearchVasca) loader.getController();
                    if(GESTIONE_VASCHE){                     
                       // Single quotes in the product code are doubled so the value stays inside
                       // the SQL string literal, for example "d'oro" becomes "d''oro".
                       controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='"+prodotto.replace("'", "''")+"'  GROUP BY codice_vaso ");
                    }
                    else{
                       controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codiceV=controller2.getCodice();
                    String descrV=controller2.getDescrizione();
                    Double capacitaV=controller2.getCapacita();
                    Double residuoV=controller2.getResiduo();            
                    Double giacenzaV=controller2.getGiacenza();
                    int idV=controller2.getID();
                    if(!codiceV.equals("")){
                      int s=0;
                      for(int i=0;i<lista_2.size();i++){
                          if(lista_2.get(i).getColumn_codiceVasca().equals(codiceV)){
                              s++;
                          }
                      }
                      if(s==0){
                           // Unlike the row built in btnAddScarico1, this row passes residuoV in
                           // the slot where that one passes capacitaV and puts capacitaV last, and
                           // its flag is false instead of true.
                           lista_2.add(new ColumnTablePoolCompleta(idV,prodotto,"",codiceV,descrV,giacenzaV,residuoV,"","","","",null,
                                   FXMLDocumentController.util.MyMathRound(0D, 3), FXMLDocumentController.util.MyMathRound(0D, 3),false, "","",
                                   null,null,"","","",0D,"","","","","","","","","",capacitaV));
                      }else{
                         FXMLDocumentController.toast.startToast ("Vasca già inserita.", "INFORMAZIONE" ,  "INFORMAZIONE");      
                      }
                    }
                 }
                 else{
                    //in questo caso salvo le informazioni solo con prodotto e litri        
                    JSONArray arrayJson=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");  

                    Double giacenza=0D;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                           JSONObject rec = arrayJson.getJSONObject(i);
                           // Each record overwrites giacenza, so only the last record's "litri"
                           // counts; with no records the stock stays 0.
                           giacenza=rec.getDouble("litri");                    
                        } catch (JSONException ex) {
                           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                       }
                    }    
                    // This row has id 0 and no vessel code, and is added without the duplicate
                    // check, so pressing the button again adds the same product again.
                    lista_2.add(new ColumnTablePoolCompleta(0,prodotto,"","","",giacenza,0D,"","","","",null,
                                   FXMLDocumentController.util.MyMathRound(0D, 3), FXMLDocumentController.util.MyMathRound(0D, 3),false, "","",
                                   null,null,"","","",0D,"","","","","","","","","",0D));
                 }     
             } 
         } catch (IOException | JSONException | URISyntaxException ex) {
           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());             
        }
    }
    
    
    @FXML
    void btnDelete2(ActionEvent event) {
      int idriga=table_2.getSelectionModel().getSelectedIndex();
      if(idriga!=-1){
          lista_2.remove(idriga);
          table_2.setItems(lista_2);
          table_2.refresh();
      }
    }

}
