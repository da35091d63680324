/*
 * Edits the litre quantity of one tank row on the bottling screen. When the field loses focus, the
 * value is checked against the row's giacenza if tank management is on and committed. The row's
 * kilograms are then derived from the density of the product typed in the form, and the form's
 * totals are recomputed. The totals are the sum of qtaL over the controller's lista_1 and the loss
 * (cali) against the bottled litres field. Enter moves focus to table_1, so the focus listener is
 * the only path to a commit, and all state read or written lives in the controller passed to the
 * constructor.
 */
package vin.Class;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Uility.Utility;
import vin.controller.FXMLDocumentController;
import vin.controller.TabIMBOController;

/**
 * Raw-typed table cell editing the litre quantity of a tank during bottling, then
 * recomputing the kilogram column, the total loose litres and the loss against bottled litres.
 */
public class EditingCellDoubleVascheImbL extends TableCell{

    /**
     * Created on the first startEdit and reused for every later edit, so its listeners are
     * attached once.
     */
    private TextField textField;
    public String error = "";
    Utility util;
    Double esistenza=0.0;
    
    /**
     * Source of the table, the row list, the product field and the total and loss fields; every
     * listener dereferences it, so it must not be null.
     */
    TabIMBOController controller=null;    
    
    public EditingCellDoubleVascheImbL(TabIMBOController controller) {
        try{
        util = new Utility();
        this.controller = controller;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void startEdit() {
        super.startEdit();
        
        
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
    public void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        
        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
            String h="";
            // While editing, a new item is copied into the field so the field tracks the item the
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
                // Strips letters, the signs between the two letter cases in the A-z range, and
                // commas, leaving a dot as the only decimal separator.
                String val = newValue.replaceAll("[A-z,]", "");
                textField.setText(val);
            }
        });
        
        textField.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t) {
                if (t.getCode() == KeyCode.ENTER) {
                
                    // Enter commits indirectly by taking focus away from the field.
                    controller.table_1.requestFocus();
                    
                }
                else if (t.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                    // Escape clears the field, so the next blur finds no input and commits
                    // nothing.
                    textField.setText("");
                }
            }
        });

        textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable,
                    Boolean oldValue, Boolean newValue) {
                if (!newValue && textField != null) {
                    try{
                        
                        String val = textField.getText().toString(); //Input utente
                        
                        // Empty input skips the check and all computations but still reaches the
                        // refresh and clearing below.
                        if(!val.equals("")){
                            
                        
                            Double valore = Double.parseDouble(val);

                            // The stock and the row to update come from the edited cell's row; the
                            // product comes from the form's product field, not from the row.
                            Double giacenza = controller.table_1.getItems().get(getIndex()).getColumn_giacenza();
                            // Unlike the stock, the product is taken from the form field, so every
                            // row is converted with the same density.
                            String prodotto = controller.editText_prodotto1.getText().trim();

                            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                            //Recupero info come UM..
                            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                            double massa=0;

                            // Without a record massa stays 0 and kilograms equal litres below;
                            // with several records the last density wins.
                            if(!sian.contains("#ERR")) { 

                                JSONArray ar= FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

                                for (int i = 0; i < ar.length(); i++) {
                                    JSONObject obj = ar.getJSONObject(i);
                                    massa= obj.getDouble("sian_massa_volumica");
                                }                       
                            }
                            
                            
                            // GESTIONE_VASCHE must be in the parameter map as a Boolean for the
                            // cast to unbox it.
                            HashMap lis = util.getParameters();
                            boolean GESTIONE_VASCHE = (boolean)lis.get("GESTIONE_VASCHE"); 
                            if(GESTIONE_VASCHE ){
                                // A value equal to the stock is accepted; a larger one shows a
                                // toast and returns before committing, leaving the totals as they
                                // were.
                                if(valore > giacenza){
                                    FXMLDocumentController.toast.startToast("La qta(l) deve essere inferiore o uguale alla giacenza ", "ERRORE","ERRORE");
                                    return;                                
                                }

                                commitEdit(valore);
                            }
                            else{
                                commitEdit(valore);
                            }

                            // For a kg product with positive massa below 99, kg = litres x massa
                            // rounded to 3 decimals (200 L at 0.915 gives 183.0 kg); from 99
                            // upwards, for any other unit and without a density, kg equals the
                            // litre value.
                            if(um.toLowerCase().equals("kg") && massa > 0){
                                if (massa < 99) {
                                    controller.table_1.getItems().get(getIndex()).setColumn_qtaKg(FXMLDocumentController.util.MyMathRound((valore * massa),3));
                                } else {
                                    controller.table_1.getItems().get(getIndex()).setColumn_qtaKg(FXMLDocumentController.util.MyMathRound((valore),3));
                                }                               
                            }
                            else{
                                controller.table_1.getItems().get(getIndex()).setColumn_qtaKg(FXMLDocumentController.util.MyMathRound((valore),3));
                            }
                            Double litri=0.0;
                            
                            // Adds qtaL over every row of lista_1 to get the loose total.
                            for(int i=0;i<controller.lista_1.size();i++){
                                litri= controller.lista_1.get(i).getColumn_qtaL()+litri;
                                
                            }

                            Double qtaimb=0.0;
                            Double cali=0.0;
                            // An empty bottled field sets the loss to 0.0.
                            if(controller.editText_qtalitritotimbottigliati_imb.getText().equals("")){
                                qtaimb=0.0; controller.editText_qtalitricali_imb.setText("0.0");                          
                            }
                            else{
                                qtaimb=Double.parseDouble(controller.editText_qtalitritotimbottigliati_imb.getText());
                                // The loss is loose minus bottled litres and never negative: 500
                                // loose and 480 bottled give 20.0, while 500 and 520 give 0.0.
                                if(litri>=qtaimb){
                                    
                                    cali=litri-qtaimb;
                                    controller.editText_qtalitricali_imb.setText(FXMLDocumentController.util.MyMathRound(cali,3)+"");
                                }
                                else{controller.editText_qtalitricali_imb.setText("0.0");}
                            }
                            
                            
                            // The loose total is shown rounded to 3 decimals.
                            controller.editText_qtalitritotsfusi_imb.setText(FXMLDocumentController.util.MyMathRound(litri,3)+"");

                           
                        }
                            // These two lines also run for empty input, so a blur on an empty
                            // field only redraws the table.
                            controller.table_1.refresh();
                            textField.setText("");
                    
                    }catch (IOException | URISyntaxException | JSONException ex) {
                        // Lookup or parsing failures are only logged; any values set before the
                        // failure remain.
                        Logger.getLogger(EditingCellDoubleVascheImbL.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
    }

    private String getString() {        
        // Gives empty text for a null item instead of the word null.
        return getItem() == null ? "" : getItem().toString();
        
    }
    
}
