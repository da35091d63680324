package vin.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTableTipoVinoAna;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class AnagProdottiController implements Initializable {

    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    static ToastFXMessages toast = new ToastFXMessages();
    Utility util;
    
    String data_select = "";
    
    List<String> strSQL;
    List<String> tipoSQL;
    List<Boolean> lastID;
    String strJson = "";
    
    boolean flag_modifica = false;
    
    
    @FXML TableView<ColumnTableTipoVinoAna> table_tipo_vino_ana;    
    @FXML private StackPane stack_ana;

    
    /*
     * Restores the selected pre-deleted product after confirmation, asking for a
     * password for each linked Mexal product.
     */
    @FXML void btnRipristinaPreCancella(ActionEvent event) throws JSONException {
        
        ColumnTableTipoVinoAna er = (ColumnTableTipoVinoAna) table_tipo_vino_ana.getSelectionModel().getSelectedItem();
        if(er != null) {

            
            JFXDialogLayout dialogLayout = new JFXDialogLayout();
            dialogLayout.setHeading(new Text("Ripristina"));
            dialogLayout.setBody(new Text("Sicuro di riprisitnare il prodotto selezionato ("+er.getColumn_codice()+") ?"));
            
            JFXDialog dialog = new JFXDialog(stack_ana, dialogLayout, JFXDialog.DialogTransition.CENTER);
            dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");
            JFXButton btn = new JFXButton("SI");
            btn.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent event) {
                    
                    
                    
                    try {
                         
                        strSQL = new ArrayList<>();
                        tipoSQL = new ArrayList<>();
                        lastID = new ArrayList<>();
                        
                        lastID.add(false);
                        tipoSQL.add("update");
                        strSQL.add("UPDATE gen_tipo_vino_ana SET cancellato=0 WHERE id="+er.getColumn_id());
                        
                        
                        tipoSQL.add("select");
                        strSQL.add("SELECT * FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana="+er.getColumn_id()+" AND azienda='"
                                +FXMLDocumentController.GLOBAL_AZIENDA+"' AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND "
                                + "icqrf='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
                        lastID.add(false);
                        
                        
                        
                        String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID,null);                                                            
                        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                        if(!data_select.contains("#ERR:")) { 
                            
                            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);                                    
                            for(int i=0; i<ar.length(); i++) {
                                JSONObject obj = ar.getJSONObject(i);
                                String codice_mx = obj.getString("codice");
                                
                                TextInputDialog dialog = new TextInputDialog("");
                                    dialog.setTitle("SICUREZZA");
                                    dialog.setHeaderText("Confermare pre-cancellazione del Prodotto Mexal "+codice_mx+" .\n"
                                                        + "Confermi la pre-cancellazione del Prodotto ?");
                                    dialog.setContentText("Password (PROCEDI):");
                                    Optional<String> result = dialog.showAndWait();
                                    
                                    if (result.isPresent() && result.get().trim().equals("PROCEDI")) {    

                                        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, 
                                                "DeletePreAnaArticolo#@"+codice_mx+"#@"+FXMLDocumentController.GLOBAL_AZIENDA+"#@"+FXMLDocumentController.GLOBAL_SOTTOAZZ+
                                                "#@N");
                                        if(data_select.contains("#ERR:")) {
                                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                            return;
                                        }                                     
                                    }
                                    dialog.close();                
                            }
                            
                            refreshLista();        
                            toast.startToast("Operazione completata.", "SUCCESSO", "Prodotto");
                            clearCampi();
                            flag_modifica = false;
                        }
                        
                        dialog.close();
                        
                        
                    } catch (Exception ex) {
                        Logger.getLogger(Admin_utentiController.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            });
            
            JFXButton btn2 = new JFXButton("NO");
            btn2.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent event) {
                    dialog.close();
                }
            });
            
            btn.setPadding(new Insets(5));
            btn2.setPadding(new Insets(5));
            
            btn.setStyle("-fx-background-color: #DD4B39;"+
                        "-fx-text-fill: #FFFFFF;"+
                        "-fx-font-weight: bold;"+
                        "-fx-font-size: 14px;");        
            
            
            btn2.setStyle("-fx-background-color: #00BFFF;"+
                        "-fx-text-fill: #FFFFFF;"+
                        "-fx-font-weight: bold;"+
                        "-fx-font-size: 14px;");                    
            
            HBox lolo = new HBox();
            lolo.getChildren().add(btn);
            lolo.getChildren().add(btn2);
            lolo.setSpacing(5);
            
            dialogLayout.setActions(lolo);
            
            dialog.setDialogContainer(stack_ana);
            dialog.show();
        }
    }

}
