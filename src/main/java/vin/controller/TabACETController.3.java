package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTablePoolCompleta;

/**
 * Controller for three tables of tanks or products (lists 1, 3 and 4). Each "Aggiungi" handler
 * adds one row to its list and each "Elimina" handler removes the selected row. Rows describe
 * either a tank, when the product is measured in litres or in kg with a known density, or the
 * product's total stock with no tank.
 */
public class TabACETController implements Initializable {

    
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;

    @FXML
    public TextField editText_prodotto3;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;

    @FXML
    public TextField editText_prodotto4;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca4;

    boolean GESTIONE_VASCHE=false;
    ObservableList<ColumnTablePoolCompleta> lista_1=FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3=FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4=FXCollections.observableArrayList();

    @FXML
    void btnAggiungi1(ActionEvent event) {
        try{
            FXMLLoader loader=new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage=new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane)loader.load()));
            SearchProdottoPool controller=loader.getController();
            HashMap lis=(HashMap)FXMLDocumentController.util.getParameters();            
            // Unboxing throws a NullPointerException if the GESTIONE_VASCHE parameter is missing.
            // The catch below handles only IOException, URISyntaxException and JSONException, so
            // that error is not caught here.
            boolean GESTIONE_VASCHE=(Boolean)lis.get(("GESTIONE_VASCHE"));
            String rt="";
            if(GESTIONE_VASCHE){
                rt=">0";
            }
            // Restricts the product search to SIAN categories 12, 21, 35, 37 and 38. The column is
            // cast to UNSIGNED so that a value such as "012" also matches 12. The third argument
            // is ">0" only when tank management is on, otherwise it is empty.
            controller.setSearch("", 
                    " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=12) "
                            + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) "
                            + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=35) "
                            + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=37) "
                            + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=38)) ",rt);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String prodotto=controller.getCodice();
            String descr=controller.getDesString();
            controller.getAttoCert();
            controller.getAnno();
            Double capacita=controller.getCapacita();
            controller.getID();
            
            stage.close();
            
            // An empty code means the product dialog was closed without a choice, so nothing is
            // added.
            if(!prodotto.equals("")){
                String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um_categoria = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                double massa=0;
                if(!prodotto.equals("")){
                    if(!sian.contains("#ERR")){
                        JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                // If there are several records, the last one sets massa. If the
                                // lookup returned "#ERR" or an empty array, massa stays 0. A kg
                                // product then falls to the branch without a tank.
                                for(int i=0;i<ar.length();i++){
                                    JSONObject obj=ar.getJSONObject(i);
                                    massa=obj.getDouble("sian_massa_volumica");
                                }
                    }
                    
                    // products in litres, or in kg with a known density, are taken from a tank
                    if(um_categoria.toLowerCase().equals("l") || (um_categoria.toLowerCase().equals("kg")&&massa>0)){
                        
                        loader=new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage=new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        stage.setScene(new Scene((Pane)loader.load()));
                        SearchVasca controller2=loader.getController();
                        
                        if(GESTIONE_VASCHE){
                            // Backslashes are doubled before quotes are doubled, so a backslash in
                            // the product code cannot escape the closing quote of the SQL literal.
                            // Keep this order if more escapes are added.
                            String prodottoSql=prodotto.replace("\\", "\\\\").replace("'", "''");
                            controller2.setSearch("",
                                " WHERE giacenza>0 AND cod_tipo_vino='"+prodottoSql+"' GROUP BY codice_vaso ");
                        }else{
                             controller2.setSearch(" GROUP BY codice_vaso ","");
                        }

                        
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();
                        String codice=controller2.getCodice();
                        descr=controller2.getDescrizione();
                        // Overwrites the capacity and description taken from the product dialog
                        // with the values of the chosen tank.
                        capacita=controller2.getCapacita();
                        double residuo=controller2.getResiduo();
                        Double giacenza=controller2.getGiacenza();    
                        int idd=controller2.getID();
 
                        // An empty tank code means the tank dialog was closed without a selection.
                        if(!codice.equals("")){
                            int s=0;
                            for(int i=0;i<lista_1.size();i++){
                                if(lista_1.get(i).getColumn_codiceVasca().equals(codice)){
                                    s++;
                                }
                            }
                            
                            // A tank can appear only once per list; the match is on codice_vaso.
                            // Rows without a tank are not checked, so the same product can be
                            // added more than once.
                            if(s==0){
                                // Tank rows in list 1 pass true as the fifteenth argument.
                                // Product-only rows in list 1 and all rows in lists 3 and 4 pass
                                // false.
                                lista_1.add(new ColumnTablePoolCompleta(
                                        idd,
                                        prodotto,
                                        "", 
                                        codice, 
                                        descr,
                                        giacenza,
                                        residuo, 
                                        "", 
                                        "",
                                        "",
                                        "",
                                        null,
                                        FXMLDocumentController.util.MyMathRound(0.0, 3),
                                        FXMLDocumentController.util.MyMathRound(0.0, 3),
                                        true,
                                        "", 
                                        "", 
                                        null, 
                                        null, 
                                        "", "", "", 0.0, "", "", "", "",
                                        "0.0", "0.0","","","",capacita));
                                        table_vasca1.setItems(lista_1);
                            }else{
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }
                        }
                    }else{
                        JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                        Double giacenza=0.0;
                        // The stock is taken from the last record's "litri". A record that fails
                        // to parse shows an alert and keeps the previous value, and giacenza stays
                        // 0.0 when the array is empty.
                        for (int i=0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                
                                giacenza=rec.getDouble("litri");
                            
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }

                        // A row without a tank has id 0, empty tank code and description, residue
                        // 0.0 and capacity 0.0. In this case giacenza holds the product's total
                        // litres.
                        lista_1.add(new ColumnTablePoolCompleta(
                                0,
                                prodotto,
                                "", 
                                "", 
                                "",
                                giacenza,
                                0.0, 
                                "", 
                                "",
                                "",
                                "",
                                null,
                                FXMLDocumentController.util.MyMathRound(0.0, 3),
                                FXMLDocumentController.util.MyMathRound(0.0, 3),
                                false,
                                "", 
                                "", 
                                null, 
                                null, 
                                "", "", "", 0.0, "", "", "", "",
                                "0.0", "0.0","","","",0.0));
                        table_vasca1.setItems(lista_1);
                    }
                    
                }
            }
            
        }catch(IOException | URISyntaxException | JSONException e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    @FXML
    void btnElimina1(ActionEvent event) {
        try{
            // The index is -1 when no row is selected, and then nothing is removed.
            int idriga=table_vasca1.getSelectionModel().getSelectedIndex();
            if(idriga!=-1){
                lista_1.remove(idriga);
                table_vasca1.setItems(lista_1);
            }
        }catch(Exception e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    @FXML
    void btnAggiungi3(ActionEvent event) {
        try{
            HashMap map=(HashMap)FXMLDocumentController.util.getParameters();
           
            // Same unboxing as in list 1; a missing parameter throws a NullPointerException that
            // this handler does not catch.
            boolean GESTIONE_VASCHE=(Boolean)map.get(("GESTIONE_VASCHE"));
            
            // The code is trimmed, so a field holding only spaces counts as empty and adds
            // nothing.
            String prodotto=editText_prodotto3.getText().trim();
            
            // These lookups run before the empty-code check below, so they are also called with an
            // empty product.
            String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um_categoria = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa=0;
            if(!prodotto.equals("")){
                if(!sian.contains("#ERR")){
                    JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                            // The last record wins. Massa stays 0 on "#ERR" or on an empty result.
                            for(int i=0;i<ar.length();i++){
                                JSONObject obj=ar.getJSONObject(i);
                                massa=obj.getDouble("sian_massa_volumica");
                            }
                }


                
                if(um_categoria.toLowerCase().equals("l") || (um_categoria.toLowerCase().equals("kg")&&massa>0)){
                    FXMLLoader loader=new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage=new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane)loader.load()));
                    SearchVasca controller2=loader.getController();
                    
                    if(GESTIONE_VASCHE){
                        // Same escaping rule as in list 1: backslashes first, then single quotes.
                        String prodottoSql=prodotto.replace("\\", "\\\\").replace("'", "''");
                        controller2.setSearch("",
                                " WHERE giacenza>0 AND cod_tipo_vino='"+prodottoSql+"' GROUP BY codice_vaso ");
                    }else{
                            controller2.setSearch(" GROUP BY codice_vaso ","");
                    }

                    

                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice=controller2.getCodice();
                    String descr=controller2.getDescrizione();
                    Double capacita=controller2.getCapacita();
                    Double residuo=controller2.getResiduo();
                    Double giacenza=controller2.getGiacenza();      
                    int id=controller2.getID();  
                    
                    if(!codice.equals("")){

                        int s=0;
                        for(int i=0;i<lista_3.size();i++){
                            if(lista_3.get(i).getColumn_codiceVasca().equals(codice)){
                                s++;
                            }
                        }
                        // The duplicate check is on the tank code within list 3 only.
                        if(s==0){
                            lista_3.add(new ColumnTablePoolCompleta(
                                    id,
                                    prodotto,
                                    "",
                                    codice, 
                                    descr,
                                    giacenza,
                                    residuo, 
                                    "", 
                                    "",
                                    "",
                                    "",
                                    null,
                                    FXMLDocumentController.util.MyMathRound(0.0, 3),
                                    FXMLDocumentController.util.MyMathRound(0.0, 3),
                                    false,
                                    "", 
                                    "", 
                                    null, 
                                    null, 
                                    "", "", "", 0.0, "", "", "", "",
                                    "0.0", "0.0","","","",capacita));
                                    table_vasca3.setItems(lista_3);
                        }else{
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                }else{
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza=0.0;
                    // The last record's "litri" wins. A bad record only shows an alert, and the
                    // value stays 0.0 when there are no records.
                    for (int i=0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            
                            giacenza=rec.getDouble("litri");
                            
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }

                    lista_3.add(new ColumnTablePoolCompleta(
                            0,
                            prodotto,
                            "", 
                            "", 
                            "",
                            giacenza,
                            0.0, 
                            "", 
                            "",
                            "",
                            "",
                            null,
                            FXMLDocumentController.util.MyMathRound(0.0, 3),
                            FXMLDocumentController.util.MyMathRound(0.0, 3),
                            false,
                            "", 
                            "", 
                            null, 
                            null, 
                            "", "", "", 0.0, "", "", "", "",
                            "0.0", "0.0","","","",0.0));
                    table_vasca3.setItems(lista_3);
                }
            }
            
        }catch(IOException | URISyntaxException | JSONException e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    @FXML
    void btnElimina3(ActionEvent event) {
        try{
            // The index is -1 when nothing is selected.
            int idriga=table_vasca3.getSelectionModel().getSelectedIndex();
            if(idriga!=-1){
                lista_3.remove(idriga);
                table_vasca3.setItems(lista_3);
            }
        }catch(Exception e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    @FXML
    void btnAggiungi4(ActionEvent event) {
        try{
            
            // tanks of list 1 that are emptied completely can be reused as destination
            List<Integer> id_vasca=new ArrayList<Integer>();

            for(int i=0;i<lista_1.size();i++){
                double val=lista_1.get(i).getColumn_giacenza();
                double val2=lista_1.get(i).getColumn_qtaL();
                // Exact double comparison: a tank counts only when the quantity moved equals its
                // stock to the last bit. A rounded quantity that differs slightly does not
                // qualify.
                if(val==val2){
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }
            
            
            
            HashMap map=(HashMap)FXMLDocumentController.util.getParameters();
           
            // Same unboxing as in list 1; a missing parameter throws a NullPointerException that
            // this handler does not catch.
            boolean GESTIONE_VASCHE=(Boolean)map.get(("GESTIONE_VASCHE"));
            
            // The code is trimmed, so a field holding only spaces counts as empty and adds
            // nothing.
            String prodotto=editText_prodotto4.getText().trim();
            
            String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um_categoria = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa=0;
            if(!prodotto.equals("")){
                if(!sian.contains("#ERR")){
                    JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                            // The last record wins. Massa stays 0 on "#ERR" or on an empty result.
                            for(int i=0;i<ar.length();i++){
                                JSONObject obj=ar.getJSONObject(i);
                                massa=obj.getDouble("sian_massa_volumica");
                            }
                }


                
                if(um_categoria.toLowerCase().equals("l") || (um_categoria.toLowerCase().equals("kg")&&massa>0)){
                    FXMLLoader loader=new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage=new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane)loader.load()));
                    SearchVasca controller2=loader.getController();
                    
                    if(GESTIONE_VASCHE){
                        // Destination tanks for list 4 are the empty ones plus every list 1 tank
                        // that will be fully emptied. For example, id_vasca [5, 9] gives " WHERE
                        // giacenza=0  OR id=5  OR id=9  GROUP BY codice_vaso". The ids are
                        // Integers, so appending them to the SQL text needs no escaping.
                        String src=" WHERE giacenza=0 ";
                        for(int i=0;i<id_vasca.size();i++){
                            src=src+" OR id="+id_vasca.get(i)+" ";
                        }
                        src=src+" GROUP BY codice_vaso";
                        
                        // Same escaping rule as in list 1: backslashes first, then single quotes.
                        String prodottoSql=prodotto.replace("\\", "\\\\").replace("'", "''");
                        controller2.setSearch(
                               src,
                                " WHERE (residuo>0 AND cod_tipo_vino='"+prodottoSql+"' AND flg_gruppo='0') "
                                        + "OR (residuo>0 AND flg_gruppo='1') GROUP BY codice_vaso ");

                    }else{
                            controller2.setSearch(" GROUP BY codice_vaso ","");
                    }

                    

                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice=controller2.getCodice();
                    String descr=controller2.getDescrizione();
                    Double capacita=controller2.getCapacita();
                    Double residuo=controller2.getResiduo();
                    Double giacenza=controller2.getGiacenza();      
                    int id=controller2.getID();  
                    
                    if(!codice.equals("")){

                        int s=0;
                        for(int i=0;i<lista_4.size();i++){
                            if(lista_4.get(i).getColumn_codiceVasca().equals(codice)){
                                s++;
                            }
                        }
                        // The duplicate check is on the tank code within list 4 only.
                        if(s==0){
                            lista_4.add(new ColumnTablePoolCompleta(
                                    id,
                                    prodotto,
                                    "",
                                    codice, 
                                    descr,
                                    giacenza,
                                    residuo, 
                                    "", 
                                    "",
                                    "",
                                    "",
                                    null,
                                    FXMLDocumentController.util.MyMathRound(0.0, 3),
                                    FXMLDocumentController.util.MyMathRound(0.0, 3),
                                    false,
                                    "", 
                                    "", 
                                    null, 
                                    null, 
                                    "", "", "", 0.0, "", "", "", "",
                                    "", "","","","",capacita));
                                    table_vasca4.setItems(lista_4);
                        }else{
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                }else{
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza=0.0;
                    // The last record's "litri" wins. A bad record only shows an alert, and the
                    // value stays 0.0 when there are no records.
                    for (int i=0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            
                            giacenza=rec.getDouble("litri");
                            
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }

                    lista_4.add(new ColumnTablePoolCompleta(
                            0,
                            prodotto,
                            "", 
                            "", 
                            "",
                            giacenza,
                            0.0, 
                            "", 
                            "",
                            "",
                            "",
                            null,
                            FXMLDocumentController.util.MyMathRound(0.0, 3),
                            FXMLDocumentController.util.MyMathRound(0.0, 3),
                            false,
                            "", 
                            "", 
                            null, 
                            null, 
                            "", "", "", 0.0, "", "", "", "",
                            "", "","","","",0.0));
                    table_vasca4.setItems(lista_4);
                }
            }
            
        }catch(IOException | URISyntaxException | JSONException e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    @FXML
    void btnElimina4(ActionEvent event) {
        try{
            // The index is -1 when nothing is selected.
            int idriga=table_vasca4.getSelectionModel().getSelectedIndex();
            if(idriga!=-1){
                lista_4.remove(idriga);
                table_vasca4.setItems(lista_4);
            }
        }catch(Exception e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    
}
