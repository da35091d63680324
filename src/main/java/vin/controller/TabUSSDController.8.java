package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.json.JSONException;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.IdoneitaImbSfuso;

public class TabUSSDController implements Initializable {
    
    public ObservableList<ColumnTablePoolCompleta> lista_vasca_ve = FXCollections.observableArrayList();     
    public ObservableList<IdoneitaImbSfuso> lista_cmbxidoneita_ve = FXCollections.observableArrayList();     
    public ObservableList<ColumnTablePoolCompleta> lista_kg_ve = FXCollections.observableArrayList();     
    boolean GESTIONE_VASCHE=false;

    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca_ve;    
    @FXML
    public TableView<ColumnTablePoolCompleta> table_kg_ve;


            
    @FXML
    private void btnAggiungiKgVE() throws IOException, JSONException{
    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
    Stage stage = new Stage();
    stage.setMaximized(false);
    stage.setTitle("Prodotto");
    stage.setScene(new Scene(loader.load()));        
    SearchProdottoController controller = (SearchProdottoController) loader.getController();                                                                  
    // filtro prodotti in Kg con massa volumica nulla

    String filter = "  AND "
    + "(((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=40) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_um='Kg'"
    + " ) AND"
    + " ("
    + "  ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=40) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_massa_volumica=0"
    + " )";
    controller.setSearch("",filter,"");        
    stage.initModality(Modality.APPLICATION_MODAL);
    stage.setResizable(false);
    stage.showAndWait();
    
    String codiceProdotto="", descrProdotto="";
    codiceProdotto = controller.getCodice();
    descrProdotto = controller.getDesString();
    String lotto= "";

   
    if (!codiceProdotto.equals("")) {
        lista_kg_ve.add(new ColumnTablePoolCompleta(0,
                    codiceProdotto,
                    descrProdotto,
                    "",
                    "",
                    0d,
                    0d,
                    "",
                    "",
                    "",
                    "", 
                    null,
                    0d,
                    0d,
                    false,
                    "",lotto,null,null,"","","",0.0d,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    0d
                ));
    }                

    table_kg_ve.setItems(lista_kg_ve);
    }

    @FXML
    private void btnEliminaKgVE(){
    	int idriga;
        idriga = table_kg_ve.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_kg_ve.remove(idriga);
            table_kg_ve.setItems(lista_kg_ve);
        }
    }
    
    @FXML
    private void btnAggiungiVascaVE() {
    try {
    	FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Prodotto");
        stage.setScene(new Scene(loader.load()));        
        SearchProdottoController controller = (SearchProdottoController) loader.getController();
        String filter="";   

        HashMap lis = FXMLDocumentController.util.getParameters();
        boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");

        if(GESTIONE_VASCHE){
        filter = " AND "
                  + "(CAST(sian_cod_stato_fisico AS UNSIGNED)=1  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 134 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_um='l' )"
        + " OR "
        + "(CAST(sian_cod_stato_fisico AS UNSIGNED)=1  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_massa_volumica>0 )";
        controller.setSearch("",filter,">0");
        } else {
        filter = " AND "
                + "(CAST(sian_cod_stato_fisico AS UNSIGNED)=1  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 134 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_um='l' )" 
        + " OR "
        + "(CAST(sian_cod_stato_fisico AS UNSIGNED)=1  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 134 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_massa_volumica>0 )";
        controller.setSearch("",filter,"");
        }
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();

        String codiceProdotto="", descrizioneProdotto="";
        codiceProdotto = controller.getCodice();
        descrizioneProdotto = controller.getDesString();
        controller.getCategoriaProd();
        String atto_cert=controller.getAttoCert();
        if (!codiceProdotto.equals("")) {
            String ido = "";

            if(atto_cert.equals("2"))
            {
                String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(codiceProdotto).replace("null","");
                if (res.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",res);
                    return;
                }
                if ((!res.equals("[]")))
                {
                    String[] row=res.replace("[","").replace("]","").split(",");
                    for (int i=0; i<row.length;i++)
                    {
                        String [] rowinrow=row[i].split("\\#@", -1);
                        if (rowinrow.length>0) {
                        lista_cmbxidoneita_ve.add(new IdoneitaImbSfuso(rowinrow[0],rowinrow[1],rowinrow[2]));
                        }
                    }
                    int ui=0;
                    if (lista_cmbxidoneita_ve.size()>0)
                    {
                        List l=new ArrayList();
                        for(int i=0;i<lista_cmbxidoneita_ve.size();i++){
                            l.add(lista_cmbxidoneita_ve.get(ui).getCodice()+" | "+lista_cmbxidoneita_ve.get(ui).getDescrizione()+" | "+lista_cmbxidoneita_ve.get(ui).getEntecert());
                            ui++;
                        }
                        ido= choiceInputDialog("Idoneita","Scegli l'idoneit\u00e0","Idoneita ",l);
                    }
                }
            }


            CodiceDescrizione ente_cert= null;
            String data_ido="";
            String num_prot="";
            String ente="";
            if(!ido.equals(""))
            {
                String [] val=ido.split(" \\| ");
                num_prot=val[0].trim();
                data_ido=val[1].trim();
                ente=val[2].trim();
                String rest=FXMLDocumentController.ricerca.getIdEnteCertificatore(val[2].trim());
                if(!rest.equals(""))
                {
                    ente_cert = new CodiceDescrizione(rest,val[2].trim());
                }
            }

            FXMLLoader loader2 = new FXMLLoader(getClass().getResource("/vin/view/SearchVascaVendita.fxml"));
            Stage stage2 = new Stage();
            stage2.setMaximized(false);
            stage2.setTitle("Vasca");
            stage2.setScene(new Scene(loader2.load()));        
            SearchVascaVenditaController controller2 = (SearchVascaVenditaController) loader2.getController();       

            if(GESTIONE_VASCHE==true) {
                String filter2 = " WHERE giacenza>0 AND cod_tipo_vino='"+codiceProdotto+"' AND data_ido='"+data_ido+"' AND ente_cert='"+ente+"' AND num_prot_ido='"+num_prot+"' GROUP BY codice_vaso ";
                controller2.setSearch("",filter2);
            } else {
                String filter2 = " GROUP BY codice_vaso ";
                controller2.setSearch(filter2,"");
            }
            stage2.initModality(Modality.APPLICATION_MODAL);
            stage2.setResizable(false);
            stage2.showAndWait(); 
            
            
            String codicevasca="", descrvasca="";
            double capacita = 0.00, residuo=0.00, giacenza=0.00;
            double qta = 0.00;
            int id_vasca = 0;
            codicevasca = controller2.getCodice();
            descrvasca = controller2.getDescrizione();
            capacita = controller2.getCapacita();
            residuo = controller2.getResiduo();
            giacenza= controller2.getGiacenza();
            id_vasca= controller2.getID();
            int s=0;      
            if (!codicevasca.equals("")) {                        
                qta = giacenza;
                Date dt = null;                     
                    if(!data_ido.equals(""))
                    {
                        data_ido= data_ido.replace("-", "/"); 
                        dt = FXMLDocumentController.util.parseStringToDate(data_ido);
                    }                    
                lista_vasca_ve.add(new ColumnTablePoolCompleta(id_vasca,
                                                codiceProdotto,
                                                descrizioneProdotto,
                                                codicevasca,
                                                descrvasca,
                                                controller.util.MyMathRound(giacenza,3),
                                                controller.util.MyMathRound(residuo,3),
                                                "",
                                                "",
                                                "",
                                                "", 
                                                null,
                                                0d,
                                                0d,
                                                false,
                                                "",
                                                num_prot,ente_cert,dt,"","","",0.0d,
                                                "",
                                                "",
                                                "",
                                                "",
                                                "",
                                                "",
                                                "",
                                                "",
                                                "",
                                                capacita
                   ));
            table_vasca_ve.setItems(lista_vasca_ve);
      } }
      
    } catch (IOException | JSONException | ParseException | URISyntaxException ex) {
     FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
    }
    }

    

    @FXML
    private void btnEliminaVascaVE() {
    	int idriga;
        idriga = table_vasca_ve.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_vasca_ve.remove(idriga);
            table_vasca_ve.setItems(lista_vasca_ve);
        }
    }

    /***
    *
    * dialog di scelta: restituisce la voce selezionata, stringa vuota se annullato
    *
    ***/
    public String choiceInputDialog(String title,String headerText, String contentText, List choices)
    {
       ChoiceDialog<String> choice = new ChoiceDialog<>(null, choices);
       choice.setResultConverter(dialogButton -> {
       ButtonType btn1 = new ButtonType("Annulla", ButtonBar.ButtonData.CANCEL_CLOSE);
       if (dialogButton == btn1) {
           return null;
           }
       return null;
       } );

       choice.setTitle(title);
       choice.setHeaderText(headerText);
       choice.setContentText(contentText);

       Optional<String> result = choice.showAndWait();
       if (result.isPresent())
       {
           return choice.getSelectedItem();
       }
       else return "";
    }

}
