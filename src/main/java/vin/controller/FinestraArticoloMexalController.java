/*
 * Modal form that creates an article record from a code and description supplied by the caller
 * plus the VAT, unit, alternative code and price typed by the user. The caller passes the code and
 * description through setCodice and setDescrizione before showing the window and reads the results
 * through the ret getters after it closes. btnCrea builds the article JSON and sends an
 * "InsertAnaArticolo" request with the global company and sub-company, closing the window only on
 * success.
 */
package vin.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.json.JSONException;
import org.json.JSONObject;

public class FinestraArticoloMexalController implements Initializable{
    
    @FXML
    private TextField editText_iva;
    @FXML
    private TextField editText_um;
    @FXML
    private TextField editText_codAlt;
    @FXML
    private TextField editText_prezzo;
    
    
    /**
     * Supplied by the caller through the setters; the three fields below are filled from the form
     * by btnCrea.
     */
    String codice = "";
    String descrizione = "";
    
    String iva = "";
    String um = "";
    String codAlternativo = "";

    @FXML
    void btnAnnulla(ActionEvent event) {
        // Clearing the code means retCodice returns an empty string after a cancel, while the
        // other fields keep their values.
        codice = "";
        Stage stage = (Stage) editText_codAlt.getScene().getWindow();
        stage.close();
    }

    public String retCodice(){
        return codice;
    }
    
    public String retDescrizione(){
        return descrizione;
    }
    
    public String retIVA(){
        return iva;
    }
    
    public String retUM(){
        return um;
    }
    
    public String retcodAlternativo(){
        return codAlternativo;
    }
    
    
    @FXML
    void btnCrea(ActionEvent event) {
        // These fields are updated before validation, so the ret getters return the typed values
        // even when creation fails or is skipped.
        iva=editText_iva.getText().trim();
        um=editText_um.getText().trim();
        String um2 = "";
        double volume_nominale=0;
        codAlternativo=editText_codAlt.getText().trim();
        String prezzo = editText_prezzo.getText().trim();
        String tipo_lotto = "";
        
        // With a blank VAT or unit the handler returns silently and the window stays open.
        if(!iva.equals("") && !um.equals("")){
            try {
                // A blank price is sent as 0.0; text such as "1,5" makes parseDouble throw
                // NumberFormatException, which the catch below shows in an alert.
                if(prezzo.equals("")){
                    prezzo = "0.0";
                }
                
                // The type "A", the three 1.0 values and "1" are passed as fixed constants for
                // every article created here.
                JSONObject obh = FXMLDocumentController.util.makeObjectJsonArticolo(codice, "A",descrizione, iva, um, um2, volume_nominale, Double.parseDouble(prezzo), 1.0, 1.0, 1.0, "1", codAlternativo, tipo_lotto);

                // The request joins the command, the article JSON, the company and the sub-company
                // with the "#@" separator.
                String select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "InsertAnaArticolo#@" + obh.toString() + "#@" + FXMLDocumentController.GLOBAL_AZIENDA + "#@" + FXMLDocumentController.GLOBAL_SOTTOAZZ);

                // On an error reply the window stays open with its fields intact so the user can
                // correct and retry.
                if (!select.contains("#ERR:")) {
                    Stage stage = (Stage) editText_codAlt.getScene().getWindow();
                    stage.close();
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", select);
                }

            } catch (JSONException | NumberFormatException ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            }
        }
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb){
        
    }
    
    public void setCodice(String codice){
        this.codice = codice;
    }
    
    public void setDescrizione(String descrizione){
        this.descrizione = descrizione;
    }
   
    
}
