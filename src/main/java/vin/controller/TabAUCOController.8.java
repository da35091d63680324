package vin.controller;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTableOperazioniDocumenti;
import vin.Class.ColumnTablePoolCompleta;

public class TabAUCOController implements Initializable {
                          
                          
                    	
    /**
     * When true, the edit handlers write the typed value without any stock or residuo check.
     */
    public boolean flag_modifica = false;
    /**
     * Enables the quantity-versus-stock checks in the edit handlers. Both this and KG_ROUNDUP
     * start false.
     */
    boolean  GESTIONE_VASCHE = false; 
    /**
     * When true, kg values derived from litres are rounded up by RoundUpCeiling before being
     * stored.
     */
    boolean KG_ROUNDUP = false;
@FXML
    public TableView<ColumnTableOperazioniDocumenti> table_operazioni;
    
    
     /**
      * Handles a cell edit on an unload row. The new quantity is converted between kg and L by the
      * product's massa and checked against the row's giacenza. The edited cell and its paired unit
      * are then written back. The method is identical to scaricoControlloL apart from which setter
      * stores the typed value.
      */
     public void  scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>  t) throws JSONException 
    {
        
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();
        	
        double giacenza = d.getColumn_giacenza();
       	String nomeColonna =t.getTableColumn().getText();	
        int id_vaso = d.getColumn_id();
       	boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);	
        String prodotto = d.getColumn_prodotto();
        	
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        // An empty product skips the lookup entirely. In that case um stays "" and massa 0, so
        // quantities pass through as kg = L with no cap.
        if (!prodotto.equals("")) {
                
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                massa = 0;
                // A lookup reply containing "#ERR" is not parsed. massa then stays 0, so the
                // unit-conversion branches below fall back to kg = L.
                if (!(sian.contains("#ERR"))) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    // If several records come back, the last one's sian_massa_volumica wins. An
                    // empty array leaves massa at 0, which turns off conversion and the stock
                    // check.
                    for (int i = 0; i < ar.length(); i++) 
                    {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");

                    }
                }
            }
            double qtaKg = 0;
            double qtaL = 0;

            if (nomeColonna.toLowerCase().contains("kg")) {
                qtaKg = (Double) t.getNewValue();

                if (um.toLowerCase().equals("kg") && massa > 0) {
                    // A massa of 99 or more is not used as a density, and kg and L are taken as
                    // equal. Below that, L = kg / massa rounded to 3 decimals, e.g. 92 kg at massa
                    // 0.92 gives 100.000 L.
                    if (massa < 99) {
                        qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                    } else {
                        qtaL = qtaKg;
                    }
                } else {
                    qtaL = qtaKg;
                }

            } else {
                qtaL = (Double) t.getNewValue();
                if (um.toLowerCase().equals("kg") && massa > 0) {
                    if (massa < 99) {
                        // L to kg is the inverse, kg = L * massa rounded to 3 decimals, e.g. 100 L
                        // at massa 0.92 gives 92.000 kg.
                        qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                    } else {
                        qtaKg = qtaL;
                    }

                } else {
                    qtaKg = qtaL;
                }
            }
                 
             // Only a new entry with GESTIONE_VASCHE on is range-checked. When editing
             // (flag_modifica true) or with the flag off, the typed value is stored as is.
             if (flag_modifica == false) 
                {
                    
                    if (GESTIONE_VASCHE == true)
                    {
                        
                       // Rows whose vessel belongs to a group skip the stock cap and always accept
                       // the typed value.
                       if (flg_gruppoVaso == false)
                       {
                           
                           
                        // The stock check only runs when the quantity can be expressed in litres.
                        // That means a unit of "l", or "kg" with a known positive massa. For any
                        // other unit the value is accepted without a limit.
                        if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                            double fr = giacenza;
                            // The cap is always tested against the litre value, even when the edit
                            // was in the kg column. So a kg entry is checked after conversion
                            // through massa.
                            if (qtaL <= fr)
                            {
                               
                                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
                            } else {
                                error = "La Qta inserita non può essere superiore alla Giacenza.";
                                FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                                // Returning here leaves the row unchanged: neither the edited
                                // column nor its paired kg/L column is written.
                                return;
                            }
                        } else {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
                        }
                        
                       }
                       else
                       {
                           ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
                       }
                       
                       
                    }
                  
                    
                    else
                    {
                    
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
                    }
                    
                    
                }
                else
                {
                    
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
                }
               
                
                  
                // The column that was not edited is refreshed from the converted value. That keeps
                // the kg and L cells of the row consistent.
                if (nomeColonna.toLowerCase().contains("kg")) {
                    d.setColumn_qtaL(qtaL);
                } else {
                    // Rounding up applies only to a kg value derived from litres, never to a kg
                    // value typed by the user.
                    if (KG_ROUNDUP) {
                        qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
                    }
                    d.setColumn_qtaKg(qtaKg);
                }
               
                               
        
    }
    /**
     * Same flow as scaricoControlloKg, except that the typed value is stored through
     * setColumn_qtaL. Which column is treated as kg is decided by the column header text
     * containing "kg", not by which method is called.
     */
    public void  scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>  t)throws JSONException  
    {
        
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();
        	
        double giacenza = d.getColumn_giacenza();
       	String nomeColonna =t.getTableColumn().getText();	
        int id_vaso = d.getColumn_id();
       	boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);	
        String prodotto = d.getColumn_prodotto();
        	
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        if (!prodotto.equals("")) {
                
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                massa = 0;
                if (!(sian.contains("#ERR"))) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) 
                    {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");

                    }
                }
            }
            double qtaKg = 0;
            double qtaL = 0;

            if (nomeColonna.toLowerCase().contains("kg")) {
                qtaKg = (Double) t.getNewValue();

                if (um.toLowerCase().equals("kg") && massa > 0) {
                    if (massa < 99) {
                        qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                    } else {
                        qtaL = qtaKg;
                    }
                } else {
                    qtaL = qtaKg;
                }

            } else {
                qtaL = (Double) t.getNewValue();
                if (um.toLowerCase().equals("kg") && massa > 0) {
                    if (massa < 99) {
                        qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                    } else {
                        qtaKg = qtaL;
                    }

                } else {
                    qtaKg = qtaL;
                }
            }
                 
             if (flag_modifica == false) 
                {
                    
                    if (GESTIONE_VASCHE == true)
                    {
                        
                       if (flg_gruppoVaso == false)
                       {
                           
                           
                        if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                            double fr = giacenza;
                            if (qtaL <= fr)
                            {
                        
                                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double) t.getNewValue());
                            } else {
                                error = "La Qta inserita non può essere superiore alla Giacenza.";
                                FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                                return;
                            }
                        } else {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double) t.getNewValue());
                        }
                        
                       }
                       else
                       {
                           ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double) t.getNewValue());
                       }
                       
                       
                    }
                  
                    
                    else
                    {
                    
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double) t.getNewValue());
                    }
                    
                    
                }
                else
                {
                    
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double) t.getNewValue());
                }
               
                
                  
                if (nomeColonna.toLowerCase().contains("kg")) {
                    d.setColumn_qtaL(qtaL);
                } else {
                    if (KG_ROUNDUP) {
                        qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
                    }
                    d.setColumn_qtaKg(qtaKg);
                }
               
                 
    }
    
    /**
     * Load-side edit handler. The cap comes from the row's residuo, scaled by 100, instead of
     * giacenza, and there is no per-vessel group exemption. The typed value is stored through
     * setColumn_qtaL.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>  t)throws JSONException    
    {
        
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();
        	
        double giacenza = d.getColumn_giacenza();
        String nomeColonna =t.getTableColumn().getText();	
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();
        	
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        if (!prodotto.equals("")) {
                
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                massa = 0;
                if (!(sian.contains("#ERR"))) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) 
                    {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");

                    }
                }
            }
            double qtaKg = 0;
            double qtaL = 0;

            if (nomeColonna.toLowerCase().contains("kg")) {
                qtaKg = (Double) t.getNewValue();

                if (um.toLowerCase().equals("kg") && massa > 0) {
                    if (massa < 99) {
                        qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                    } else {
                        qtaL = qtaKg;
                    }
                } else {
                    qtaL = qtaKg;
                }

            } else {
                qtaL = (Double) t.getNewValue();
                if (um.toLowerCase().equals("kg") && massa > 0) {
                    if (massa < 99) {
                        qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                    } else {
                        qtaKg = qtaL;
                    }

                } else {
                    qtaKg = qtaL;
                }
            }
                 
             if (flag_modifica == false) 
                {
                    
                    if (GESTIONE_VASCHE == true)
                    {
                        
                        if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                            // The upper bound here is residuo scaled by 100 and rounded to 3
                            // decimals, e.g. residuo 12.5 allows up to 1250 L. The unload methods
                            // compare against giacenza unscaled instead.
                            double fr = FXMLDocumentController.util.MyMathRound((residuo * 100), 3);
                            if (qtaL <= fr)
                            {
                               
                                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double) t.getNewValue());
                            } else {
                                error = "La Qta inserita non può essere superiore al Residuo.";
                                FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                                return;
                            }
                        } else {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double) t.getNewValue());
                        }
                        
                       
                    }
                   
                    
                    else
                    {
                    
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double) t.getNewValue());
                    }
                    
                    
                }
                else
                {
                    
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double) t.getNewValue());
                }
               
                
                  
                if (nomeColonna.toLowerCase().contains("kg")) {
                    d.setColumn_qtaL(qtaL);
                } else {
                    if (KG_ROUNDUP) {
                        qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
                    }
                    d.setColumn_qtaKg(qtaKg);
                }
                
    }
    
     /**
      * Load-side counterpart of caricoControlloL that stores the typed value through
      * setColumn_qtaKg. Otherwise it follows the same conversion and residuo cap.
      */
     public void  caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>  t)throws JSONException   
    {
    
            
            ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();
        	
            double giacenza = d.getColumn_giacenza();
            String nomeColonna =t.getTableColumn().getText();	
            double residuo = d.getColumn_residuo();
            String prodotto = d.getColumn_prodotto();
        	
            String sian = "";
            String categoria = "";
            String um = "";
            String error = "";
            double massa = 0;
            if (!prodotto.equals("")) {
                
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                massa = 0;
                if (!(sian.contains("#ERR"))) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) 
                    {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");

                    }
                }
            }
            double qtaKg = 0;
            double qtaL = 0;

            if (nomeColonna.toLowerCase().contains("kg")) {
                qtaKg = (Double) t.getNewValue();

                if (um.toLowerCase().equals("kg") && massa > 0) {
                    if (massa < 99) {
                        qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                    } else {
                        qtaL = qtaKg;
                    }
                } else {
                    qtaL = qtaKg;
                }

            } else {
                qtaL = (Double) t.getNewValue();
                if (um.toLowerCase().equals("kg") && massa > 0) {
                    if (massa < 99) {
                        qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                    } else {
                        qtaKg = qtaL;
                    }

                } else {
                    qtaKg = qtaL;
                }
            }
                 
             if (flag_modifica == false) 
                {
                  
                    if (GESTIONE_VASCHE == true)
                    {
                        
                        if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                            double fr = FXMLDocumentController.util.MyMathRound((residuo * 100), 3);
                            if (qtaL <= fr)
                            {
                               
                                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
                            } else {
                                error = "La Qta inserita non può essere superiore al Residuo.";
                                FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                                return;
                            }
                        } else {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
                        }
                        
                       
                    }
                   
                    
                    else
                    {
                    
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
                    }
                    
                    
                }
                else
                {
                    
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
                }
               
                
                  
                if (nomeColonna.toLowerCase().contains("kg")) {
                    d.setColumn_qtaL(qtaL);
                } else {
                    if (KG_ROUNDUP) {
                        qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
                    }
                    d.setColumn_qtaKg(qtaKg);
                }
                
    
    }
     @FXML
        void btnCheckMexalDoc(ActionEvent event) {
         
            try {
            ColumnTableOperazioniDocumenti oper = (ColumnTableOperazioniDocumenti)table_operazioni.getSelectionModel().getSelectedItem();
            // With no operation selected the button does nothing and shows no message.
            if (oper!=null)
            {
              List<String> strSQL=new ArrayList<>();
              List<String> tipoSQL=new ArrayList<>();
              List<Boolean> lastID=new ArrayList<>(); 
              
             strSQL=new ArrayList<>();tipoSQL=new ArrayList<>();lastID=new ArrayList<>();
             // One entry per statement, in the same order as strSQL and tipoSQL. The lists are
             // parallel, so their sizes must match.
             lastID.add(false);
            strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+oper.getColumn_id());tipoSQL.add("select");
            
            String strJson =FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL,strSQL,null,null,lastID,null);
            // The request travels as a single string of the form "dbInteraction#@" followed by the
            // JSON payload. The reply is either a JSON array or a text containing "#ERR:".
            String data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                
             if (!(data_select.contains("#ERR:")))
            {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                List<String> stringa = new ArrayList<>();
                for(int i=0; i<arrayJson.length();i++)
                {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // Each linked document is formatted as sigla series/number and day-month-year
                    // date, one per line.
                    stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                    
                }
                // The list's brackets and commas are stripped so that only the newline-separated
                // lines remain. A comma inside a field value would be removed as well.
                FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",","").trim());
            }
            else
            {
             FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);   
            }
            }
        
            }
        catch (JSONException | ParseException e)
        {
          // Malformed JSON or an unparsable date is reported in an error dialog instead of being
          // thrown from the button handler.
          FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",e.toString());   
        }
                    
        }
       
      // Maps the button pressed in the choice dialog to a prefixed result string.
      private static String choiceInputDialogResult(ChoiceDialog choice,ButtonType type) {

            // A dialog closed without a button gives a null type. That maps to a null result.
            ButtonBar.ButtonData data = type == null ? null : type.getButtonData();

		// The HELP button returns the selection with a "DEBUG@" prefix.
		if ((data == ButtonBar.ButtonData.HELP)) {

			return "DEBUG@"+(String) choice.getSelectedItem();
		}
		else if ((data == ButtonBar.ButtonData.OK_DONE)) {
			
                        // With OK pressed and nothing selected, the toString call on the null
                        // selection throws a NullPointerException.
                        return "OK@"+((String) choice.getSelectedItem()).toString();
		}
		else if ((data == ButtonBar.ButtonData.CANCEL_CLOSE)) {
                    
                           // Cancel never carries the selection. It returns a fixed "#ERR@"
                           // string, which callers can detect by its prefix.
                           return "#ERR@Campo vuoto" ;
                }

		// Any other button type also yields null.
		return null;
	}
       
   
}
