/*
 * Edits a Double quantity in a tank table. When the text field loses focus, the typed number is
 * converted between litres and kilograms with the product's volumetric mass, checked against the
 * row's limit when tank management is on, committed, and mirrored into the row's other unit
 * column. startEdit creates the text field once and swaps it in as the cell graphic. Enter only
 * moves focus to the table, so every commit goes through the focus listener. Rows are read from
 * lista_vasca at getIndex(), so that list must hold the table's rows in display order.
 */
package vin.Class;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Uility.Utility;
import vin.controller.FXMLDocumentController;
import vin.controller.TabUSSDController;
import vin.controller.ToastFXMessages;

/**
 * Table cell that edits one quantity of a tank row, keeping the paired litre and kilogram column
 * of the same row in step and optionally refusing quantities above the row's stock (or, for a
 * load, above the tank's free room, residuo x 100 litres). EditingCellDoubleVascaAU/AQ use it for
 * their screens' tank tables.
 */
public class EditingCellDoubleVascaVE extends TableCell<ColumnTableGridSearchVasca, Double> {

    /**
     * Created lazily on the first startEdit and reused for every later edit of this cell, so its
     * three listeners are attached once.
     */
    private TextField textField;
    /**
     * Last rejection message shown in the toast; it keeps its text until another rejection
     * replaces it.
     */
    public String error = "";
    ToastFXMessages tx = new ToastFXMessages();
    Utility util;
    Double esistenza=0.0;
    /**
     * Receives focus on Enter and is refreshed after each commit so the other-unit cell is
     * redrawn.
     */
    TableView<ColumnTablePoolCompleta> table_vasca;
    ObservableList<ColumnTablePoolCompleta> lista_vasca;
    /**
     * When true the limit is the row's residuo times 100 and the message names the Residuo; when
     * false the limit is the row's giacenza.
     */
    boolean carico;
    
    
    /**
     * Binds to the controller's tank table and list and uses the stock limit (carico false).
     */
    public EditingCellDoubleVascaVE(TabUSSDController controller) {
        this(controller.table_vasca_ve, controller.lista_vasca_ve, false);
    }

    /**
     * Lets a caller pass its own table, list and limit mode; any exception while storing them is
     * only printed.
     */
    protected EditingCellDoubleVascaVE(TableView<ColumnTablePoolCompleta> table_vasca, ObservableList<ColumnTablePoolCompleta> lista_vasca, boolean carico) {
        try{
        util = new Utility();
        this.table_vasca = table_vasca;
        this.lista_vasca = lista_vasca;
        this.carico = carico;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void startEdit() {
        super.startEdit();
        
        // Built on first use so its minimum width can be taken from the cell's current width.
        if (textField == null) {
            createTextField();
        }
        setText(null);
        setGraphic(textField);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        textField.requestFocus();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(String.valueOf(getItem()));
        setContentDisplay(ContentDisplay.TEXT_ONLY);
        setGraphic(null);
    }

    @Override
    public void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);
        
        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
            String d="";
            // While editing, a new item is copied into the field, so the field tracks the item the
            // cell now holds.
            if (isEditing()) {
                if (textField != null) {
                    textField.setText(getString());
                          
                }
                setText(null);
                setGraphic(textField);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                

            } else {                
                setText(getString());
                setContentDisplay(ContentDisplay.TEXT_ONLY);
              

            }
        }
    }

    private void createTextField() {
        textField = new TextField(getString());
        textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);

        textField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                    String oldValue, String newValue) {
                // The range A-z drops letters, the few signs that sit between the two letter
                // cases, and commas, so only a dot works as decimal separator: typing 1,5 leaves
                // 15. Setting the text fires this listener again, but the cleaned text is then
                // unchanged.
                String val = newValue.replaceAll("[A-z,]", "");
                textField.setText(val);
            }
        });
        
        textField.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t) {
                if (t.getCode() == KeyCode.ENTER) {
                
                    // Taking focus away from the field is what triggers the conversion, check and
                    // commit in the focus listener below.
                    table_vasca.requestFocus();
                    
                }
                else if (t.getCode() == KeyCode.ESCAPE) {
                    // Cancels and presets the reused field to 0.0.
                    cancelEdit();
                    textField.setText("0.0");
                }
            }
        });

        textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable,
                    Boolean oldValue, Boolean newValue) {
                // Acts only when focus is lost and the field holds text; the field is emptied
                // after each commit, so a later focus loss without new input changes nothing.
                if (!newValue && textField != null) {
                    
                    String prodotto;
                    String sian;
                    String categoria;
                    String colonnaNome;
                    String um;
                    String val;
                    double residuo;
                    double massa;
                    double qtaKg;
                    double qtaL;
                    int idx;
                    
                    try {
                        
                        val = textField.getText().toString(); //Input utente
                        if(!val.equals("")){
                        
                        
                            //Trovare la colonna e calcolo giacenza residua
                            idx=getIndex();
                            // Limit in litres: for a load it is residuo x 100 rounded to 3
                            // decimals (residuo 12.5 gives 1250), otherwise the row's giacenza as
                            // stored.
                            residuo=carico ? FXMLDocumentController.util.MyMathRound(lista_vasca.get(idx).getColumn_residuo()*100,3) : lista_vasca.get(idx).getColumn_giacenza(); //attenzione ricontrollare
                            // The edited column's header decides the unit of the input: a header
                            // containing kg means kilograms, any other means litres.
                            colonnaNome = getTableColumn().getText();
                            if (val.equals("")) val="0.0";
                     
                            prodotto=lista_vasca.get(idx).getColumn_prodotto().trim();

                            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                            
                            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                            //Recupero info come UM..
                            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                            massa = 0;
                            // Without a usable record massa stays 0, which later makes the litre
                            // and kilogram figures equal.
                            if(!sian.contains("#ERR")) {

                                JSONArray ar= FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

                                // If the array holds several records the last one's
                                // sian_massa_volumica wins; an empty array leaves massa at 0.
                                for (int i = 0; i < ar.length(); i++) {
                                    JSONObject obj = ar.getJSONObject(i);
                                    massa= obj.getDouble("sian_massa_volumica");
                                }                       
                            }             
                                
                            qtaKg=0.0;
                            qtaL=0.0;

                            if(colonnaNome.toLowerCase().contains("kg")){
                                

                                // Kilograms in: for a product measured in kg with positive massa,
                                // litres = kg / massa rounded to 3 decimals (92 kg at 0.92 gives
                                // 100 L); otherwise the same number is used for both.
                                qtaKg = Double.parseDouble(val);

                                if(um.toLowerCase().equals("kg") && massa>0){
                                    qtaL = FXMLDocumentController.util.MyMathRound((qtaKg/massa),3);
                                }
                                else{
                                    qtaL = qtaKg;
                                }
                            }
                            else{

                                // Litres in: kilograms = litres x massa under the same condition
                                // (100 L at 0.92 gives 92 kg).
                                qtaL = Double.parseDouble(val);
                                if(um.toLowerCase().equals("kg") && massa>0){
                                    qtaKg = FXMLDocumentController.util.MyMathRound((qtaL*massa),3);
                                }
                                else{
                                    qtaKg = qtaL;
                                }
                            }

                            // Both flags are unboxed from the parameter map, so each key must be
                            // present with a Boolean value for the cast to succeed.
                            HashMap lis = FXMLDocumentController.util.getParameters();
                            boolean GESTIONE_VASCHE = (boolean)lis.get("GESTIONE_VASCHE");
                            boolean KG_ROUNDUP = (boolean)lis.get("KG_ROUNDUP");

                            if(GESTIONE_VASCHE){

                                // The limit is enforced only where a litre figure is meaningful:
                                // kg products with positive massa, or products measured in l; any
                                // other unit commits without a check.
                                if((um.toLowerCase().equals("kg") && massa>0) || um.toLowerCase().equals("l")){
                                    //controllo solo se è una merce pesata attenzione                               

                                    if (qtaL<=residuo){
                                        // The limit is compared in litres, but what is committed
                                        // is the raw input in the edited column's unit.
                                        commitEdit(Double.parseDouble(val));///attenzione                            
                                    }
                                    else{                                   
                                    error=carico ? "La Qta inserita non può essere superiore al Residuo." : "La Qta inserita non può essere superiore alla Giacenza.";
                                    tx.startToast(error,"ERRORE","ERRORE");
                                    // Returning here skips the commit, the other-unit update and
                                    // the clearing of the field, so the rejected text stays in the
                                    // field.
                                    return;
                                    }
                                }
                                else {
                                    commitEdit(Double.parseDouble(val));///attenzione
                                }


                            }else{

                            commitEdit(Double.parseDouble(val));///attenzione
                            }
                                                    
                            //Aggiorno il numero. NEL'ARRAYLIST
                            if(colonnaNome.toLowerCase().contains("kg")){ 
                                // Only the unit that was not edited is written to the row
                                // directly; the edited one goes through commitEdit.
                                lista_vasca.get(idx).setColumn_qtaL(qtaL);
                            }
                            else{
                                
                                // The ceiling rounding applies only to kilograms derived from a
                                // litre input, never to a typed kilogram value.
                                if (KG_ROUNDUP){
                                    qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
                                }
                                lista_vasca.get(idx).setColumn_qtaKg(qtaKg);
                            }
                            table_vasca.refresh();
                            //svuoto il dialog
                            textField.setText("");
                        }
                    
                    }catch (JSONException ex) {
                        // A malformed product record cancels the edit, presets the field to 0.0
                        // and shows the parser message; nothing is committed.
                        cancelEdit();
                        textField.setText("0.0");
                        ToastFXMessages toast = new ToastFXMessages();
                        toast.startToast(ex.toString(),"ERRORE","ERRORE");
                        
                    } catch (IOException ex) {
                        // I/O and URI failures from the lookups are only logged and nothing
                        // further is done.
                        Logger.getLogger(EditingCellDoubleVascaVE.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (URISyntaxException ex) {
                        Logger.getLogger(EditingCellDoubleVascaVE.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
    }

    private String getString() {        
        // Gives empty text for a null item, so the cell and field show nothing rather than the
        // word null.
        return getItem() == null ? "" : getItem().toString();
        
    }
    
    
    
    
}
