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

public class TabSPABController implements Initializable {

// Liste dati scarico e carico
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();

    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_5 = FXCollections.observableArrayList();

    @FXML private TableView<ColumnTablePoolCompleta> table_scarico4;    
    @FXML public TextField editText_prodotto5;
    @FXML public TableView<ColumnTablePoolCompleta> table_carico5;    

    boolean GESTIONE_VASCHE = false;

// Scarico S4 SPAB
    @SuppressWarnings({ "null", "empty-statement" })
    @FXML private void btnAggiungiScaricoS4SPAB(ActionEvent event) throws IOException
    {
        try
        {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane) loader.load()));

            SearchProdottoPool controller = loader.getController();

// filtro di gestione vasi
            HashMap lis = FXMLDocumentController.util.getParameters();
            // Unboxing the map value throws NullPointerException when the parameters lack
            // "GESTIONE_VASCHE"; that exception is not among the caught ones, so it escapes the
            // handler. This local shadows the field of the same name.
            boolean GESTIONE_VASCHE = (Boolean)lis.get("GESTIONE_VASCHE");

            if (GESTIONE_VASCHE)
            {
                // With tank management on, the third argument ">0" is passed besides the category
                // filter; with it off, an empty string is passed. The category list is the same in
                // both branches, only in a different order.
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=32) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102) ) ", ">0");
            }
            else
            {
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=32) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102) ) ", "");
            }

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);

            stage.showAndWait();

            String codice = controller.getCodice();
            String descr = controller.getDesString();
            
            // These getters are called for no use of their result; the values kept are only the
            // code and the description.
            controller.getAttoCert();
            controller.getAnno();
            controller.getCapacita();

            controller.getID();

            stage.close();
            // An empty code means the search dialog was closed without a choice, and nothing is
            // added.
            if (!codice.equals(""))
            {
                FXMLDocumentController.util.getParameters();
                String prodotto = codice;

                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                double massa = 0;

                if (!prodotto.equals(""))
                {
                    // A product lookup whose reply contains "#ERR" leaves the mass at 0, which
                    // routes a product measured in kg to the non-tank branch.
                    if (!sian.contains("#ERR"))
                    {
                        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        // When the array has several records, the last one's density wins.
                        for (int i = 0; i < ar.length(); i++)
                        {
                            JSONObject obj = ar.getJSONObject(i);
                            massa = obj.getDouble("sian_massa_volumica");
                        }
                    }
                    
// Vino
                    if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa>0))
                    {
                        loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        stage.setScene(new Scene((Pane) loader.load()));

                        SearchVasca controller2 = loader.getController();
                        
                        // Quotes are doubled and backslashes escaped before the code is spliced
                        // into the SQL text, so a code like O'X becomes O''X.
                        if (GESTIONE_VASCHE)
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='"+prodotto.replace("\\", "\\\\").replace("'", "''")+"'  GROUP BY codice_vaso ");
                        else                        
                            controller2.setSearch(" GROUP BY codice_vaso ", "");
                        
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);

                        stage.showAndWait();

                        String codiceV = controller2.getCodice();
                        String descrV = controller2.getDescrizione();
                        Double capacitaV = controller2.getCapacita();
                        Double residuoV = controller2.getResiduo();
                        Double giacenzaV = controller2.getGiacenza();
                        int idV = controller2.getID();

                        // Closing the tank dialog with no choice returns an empty code and adds
                        // nothing.
                        if (!"".equals(codiceV))
                        {
// Controllo vasca già inserita
                            int s = 0;
                            // Each tank may appear only once in the unload list; the check
                            // compares tank codes, not ids.
                            for (int i = 0; i < lista_4.size(); i++)                            
                            {
                                if (lista_4.get(i).getColumn_codiceVasca().equals(codiceV))
                                    s = s + 1;
                            }
                        
                            if (s == 0)
                            {                        
                                // The row starts with zeroed quantities; the false flag at that
                                // position marks an unload row, where the load rows below pass
                                // true.
                                lista_4.add(new ColumnTablePoolCompleta(idV,prodotto,descr,codiceV,descrV,giacenzaV, residuoV,"","","","",null,FXMLDocumentController.util.MyMathRound(0, 3),FXMLDocumentController.util.MyMathRound(0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",capacitaV));
                                table_scarico4.setItems(lista_4);
                            }
                            else
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                    else
                    {
                        JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                        Double giacenza = 0.0;

// Leggo da JSON
                        for (int i = 0; i < arrayJson.length(); i++)
                        {
                            try
                            {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                giacenza = rec.getDouble("litri");
                            }
                            catch (JSONException ex)
                            {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                        // A row without a tank carries id 0, an empty tank code and capacity 0.0.
                        lista_4.add(new ColumnTablePoolCompleta(0,prodotto,descr,"","",giacenza, 0.0,"","","","",null,FXMLDocumentController.util.MyMathRound(0, 3),FXMLDocumentController.util.MyMathRound(0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
                        table_scarico4.setItems(lista_4);
                    }
                }
            }
        }
        catch (IOException | URISyntaxException | JSONException e)
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

// Rimuovi Scarico S4 SPAB
    @FXML private void btnEliminaScaricoS4SPAB(ActionEvent event) throws IOException
    {
        // getSelectedIndex returns -1 when no row is selected, so nothing is removed then.
        int idriga = table_scarico4.getSelectionModel().getSelectedIndex();
        
        if (idriga != -1)
        {
            // The table shows lista_4 directly, so the removal is by index in the same list the
            // table is bound to.
            lista_4.remove(idriga);
            table_scarico4.setItems(lista_4);
            table_scarico4.refresh();
        }        
    }

// Carico C SPAB
    @SuppressWarnings({ "null", "empty-statement" })
    @FXML private void btnAggiungiCaricoCSPAB(ActionEvent event) throws IOException
    {
        try
        {
            List<Integer> id_vasca = new ArrayList<>();
            
            // A row whose stock equals its unloaded quantity is a tank being emptied in this
            // operation; its id is collected so that tank can be offered again as a load
            // destination.
            for (int i = 0; i < lista_1.size(); i++)
            {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
            
// Tutta la qtà scaricata in svuotamento
                if (val == val2)
                    id_vasca.add(lista_1.get(i).getColumn_id());
            }

// filtro di gestione vasi
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (Boolean)map.get("GESTIONE_VASCHE");

            // Read before the empty check, so the three lookups below also run for an empty
            // product code.
            String prodotto = editText_prodotto5.getText().trim();

            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa = 0;

            if (!prodotto.equals(""))
            {
                if (!sian.contains("#ERR"))
                {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++)
                    {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }

// Vino
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa>0))
                {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));

                    SearchVasca controller2 = loader.getController();

                    FXMLDocumentController.util.getParameters();
                    
                    if (GESTIONE_VASCHE)
                    {
                        // The base filter offers empty tanks; each id appended with OR adds a tank
                        // being emptied above. For ids 5 and 7 the result is " WHERE giacenza=0
                        // OR id=5  OR id=7  GROUP BY codice_vaso".
                        String src = " WHERE giacenza=0 ";

                        for (int i = 0; i < id_vasca.size(); i++)
                        {
                            src = src + " OR id="+id_vasca.get(i)+" ";
                        }
                        src = src + " GROUP BY codice_vaso";
                        
                        // The second filter selects tanks that already hold this product and still
                        // have free space.
                        controller2.setSearch(src, " WHERE residuo>0 AND cod_tipo_vino='"+prodotto.replace("\\", "\\\\").replace("'", "''")+"'  GROUP BY codice_vaso ");
                    }
                    else                        
                        controller2.setSearch(" GROUP BY codice_vaso ", "");

                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);

                    stage.showAndWait();

                    String codice = controller2.getCodice();
                    String descr = controller2.getDescrizione();
                    Double residuo = controller2.getResiduo();
                    Double capacita = controller2.getCapacita();
                    Double giacenza = controller2.getGiacenza();
                    int id = controller2.getID();

                    // An empty code means no tank was chosen.
                    if (!codice.equals(""))
                    {
// Controllo vasca già inserita
                        int s = 0;
                        for (int i = 0; i < lista_5.size(); i++)                            
                        {
                            if (lista_5.get(i).getColumn_codiceVasca().equals(codice))
                                s = s + 1;
                        }
                        
                        if (s == 0)
                        {                        
                            // The description field is empty because the load comes from a typed
                            // product code, not from a search result; true marks a load row.
                            lista_5.add(new ColumnTablePoolCompleta(id,prodotto,"",codice,descr,giacenza, residuo,"","","","",null,FXMLDocumentController.util.MyMathRound(0, 3),FXMLDocumentController.util.MyMathRound(0, 3),true,"","",null,null,"","","",0.0,"","","","","","","","","",capacita));
                                table_carico5.setItems(lista_5);
                        }
                        else
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                    }
                }
                else
                {
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza = 0.0;

// Leggo da JSON
                    for (int i = 0; i < arrayJson.length(); i++)
                    {
                        try
                        {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // As for unloading, the last record's litres value wins, and a bad
                            // record only raises an alert.
                            giacenza = rec.getDouble("litri");
                        }
                        catch (JSONException ex)
                        {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    
                    // The no-tank load row passes false at the flag position, unlike the tank load
                    // row above.
                    lista_5.add(new ColumnTablePoolCompleta(0,prodotto,"","","",giacenza, 0.0,"","","","",null,FXMLDocumentController.util.MyMathRound(0, 3),FXMLDocumentController.util.MyMathRound(0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
                    table_carico5.setItems(lista_5);
                }
            }
        }
        catch (IOException | URISyntaxException | JSONException e)
        {
            // Unlike the unload handler, this alert shows only the exception message, which can be
            // null.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

// Rimuovi Carico C SPAB
    @FXML private void btnEliminaCaricoCSPAB(ActionEvent event) throws IOException
    {
        int idriga = table_carico5.getSelectionModel().getSelectedIndex();
        
        // -1 means no selection; removing from the bound list updates the table.
        if (idriga != -1)
        {
            lista_5.remove(idriga);
            table_carico5.setItems(lista_5);
            table_carico5.refresh();
        }        
    }
}
