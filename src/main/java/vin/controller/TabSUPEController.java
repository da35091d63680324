/*
 * Drives a JavaFX tab that records one product-movement operation, stored with operation code SU.
 * The operation has one or more discharge rows (lista_1, shown in table_vasca1) that take product
 * out of vessels or stock, and one load product (editText_prodotto2) that goes into the vessels
 * listed in lista_2. Quantity edits pass through the four Controllo handlers, which convert
 * between litres and kilograms through the product density and check stock or residue. salva
 * validates the form and creates the external discharge and load documents through sk1Comm;
 * insert_update then writes everything as one batch, and the documents are deleted again if a
 * later step fails. modifica reloads a saved operation into the same lists for editing, and
 * elimina deletes one after a typed confirmation.
 */
package vin.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.ComboBoxCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoublePoolCompleta;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Uility.Utility;

public class TabSUPEController implements Initializable {

  // PANE PRINCIPALE
 

  @FXML
  public Label label_Sian;
  @FXML
  public CheckBox check_idSian;
  @FXML
  public DatePicker dtp_data;
  @FXML
  public TextArea note;

  /**
   * Concatenation of four global identifiers, evaluated once when the controller instance is
   * created; later changes to those globals do not reach it.
   */
  String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;

  /**
   * Discharge grid; initialize binds lista_1 to it at the end, and on save every row here becomes
   * an S movement with negative quantities.
   */
  @FXML
  private TableView<ColumnTablePoolCompleta> table_vasca1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, String> column_prodotto1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, String> column_percigp1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, String> column_altrevarieta1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;
  // fine tabella scarico uve

  // prodotto carico
  @FXML
  public TextField editText_prodotto2;
  /**
   * Together with editText_prodotto2 above, holds the single load product. The code is filled by
   * the product search that the text listener in initialize opens, or by modifica; salva reads the
   * code field and never the description.
   */
  @FXML
  public TextField editText_prodottodescrizione2;

  // tabella2 carico uve
  @FXML
  private TableView<ColumnTablePoolCompleta> table_vasca2;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca2;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca2;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca2;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, String> column_giacenzavasca2;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, String> column_residuovasca2;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL2;
  @FXML
  private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg2;
  // fine tabella carico uve

  @FXML
  public TableView<ColumnTableOperazioniCantina> table_operazioni;

  /**
   * Columns of table_operazioni; initialize binds each one to the ColumnTableOperazioniCantina
   * property of the same name, and the checked column draws a CheckBoxTableCell.
   */
  @FXML
  TableColumn<ColumnTableOperazioniCantina, Boolean> checked;
  @FXML
  TableColumn<ColumnTableOperazioniCantina, Integer> column_id;
  @FXML
  TableColumn<ColumnTableOperazioniCantina, Integer> column_progressivo;
  @FXML
  TableColumn<ColumnTableOperazioniCantina, String> column_data;
  @FXML
  TableColumn<ColumnTableOperazioniCantina, String> column_operazione;
  @FXML
  TableColumn<ColumnTableOperazioniCantina, String> column_codicetipovino;
  @FXML
  TableColumn<ColumnTableOperazioniCantina, Double> column_qta;

  /**
   * True only while a saved operation loaded by modifica is being edited; resetta and a successful
   * insert_update set it back to false. While it is true, the four quantity handlers skip their
   * stock and residue limits, salva may ask for the PROCEDI confirmation, and insert_update
   * deletes the old operation row first.
   */
  public boolean flag_modifica = false;
  /**
   * Copied from the GESTIONE_VASCHE parameter in initialize. When false, the stock and residue
   * columns are hidden and the quantity handlers apply no limit. Several methods read the same
   * parameter again into a local of this name instead of using the field.
   */
  boolean GESTIONE_VASCHE = false;
  /**
   * Copied from the KG_ROUNDUP parameter in initialize. When true, kilograms computed from litres
   * go through RoundUpCeiling, while kilograms typed by the user are kept as typed.
   */
  boolean KG_ROUNDUP = false;

  // GESTIONE LISTE
  public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();

  /**
   * Rows being discharged. btnAggiungi1 and modifica fill it, btnElimina1 removes single rows,
   * resetta empties it, and insert_update writes one movement per row.
   */
  ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
  /**
   * Target vessels for the load product. btnAggiungi2 and modifica fill it, and salva sums the
   * litres and kilograms of its rows into the single load movement.
   */
  ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
  ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
  ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
  ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();

  /**
   * Pipe-separated document references returned by SLCLCreate during salva. It is null until the
   * first salva, so insert_update, which reads its size, can only run after salva has assigned it.
   * The references are used to delete the documents when a later step fails and to write the
   * document links.
   */
  List<String> docsMX = null;

  /**
   * Id of the operation being edited, or 0 for a new one. modificaMovimentazione and modifica set
   * it, resetta zeroes it, and it is passed to SLCLCreate, to checkIFSameDate and to the DELETE in
   * insert_update.
   */
  int idRowSelected = 0;
  /**
   * Read from the parameters in initialize and passed negated to refreshListaOperazioni; for
   * example, 30 is sent as -30.
   */
  Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

  /**
   * Set to true in salva only when, during an edit, the user types PROCEDI. insert_update then
   * writes 0 and the zero date for invio_sian_id when the checkbox is unselected, instead of
   * keeping the id. salva resets it at its start.
   */
  boolean controlIfChangeDate = false;

  /**
   * Commit handler for the discharge kilogram column. It looks up the product's unit and density,
   * derives the litres that match the typed value, checks those litres against the row's giacenza
   * when the limit applies, stores the typed value as qtaKg, and then writes the counterpart
   * quantity. The column's header text, not the method name, decides whether the typed value is
   * read as kilograms or litres. A rejected value shows a toast and returns before any setter
   * runs, so the row keeps its previous quantities.
   */
  public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
    ColumnTablePoolCompleta d = t.getRowValue();
    double giacenza = d.getColumn_giacenza();
    String nomeColonna = t.getTableColumn().getText();
    int id_vaso = d.getColumn_id();

    // gestione
    boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

    String prodotto = d.getColumn_prodotto();
    String sian = "";
    String categoria = "";
    String um = "";
    String error = "";
    double massa = 0d;
    // An empty product code skips the lookups, which leaves the unit empty and the density 0, so
    // each quantity is simply copied to the other. The density comes from the last record of the
    // product's JSON; a reply containing #ERR leaves it at 0.
    if (!prodotto.equals("")) {
        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
        categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
        um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        massa = 0D;
        if (!sian.contains("#ERR")) {
            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            for (int i = 0; i < ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                massa = obj.getDouble("sian_massa_volumica");
            }
        }
    }
    double qtaKg = 0d;
    double qtaL = 0d;

    // With unit kg and density 1.05, typing 210 in a kg column gives 210/1.05 = 200 litres, and
    // typing 200 in a litre column gives 200*1.05 = 210 kg; each result passes through MyMathRound
    // with 3. A density of 99 or more, a density of 0, or any unit other than kg makes the two
    // quantities equal.
    if (nomeColonna.toLowerCase().contains("kg")) {
        qtaKg = t.getNewValue();
        if(um.toLowerCase().equals("kg") && massa>0d){
            if(massa<99d)qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
            else qtaL=qtaKg;
        }
        else{
            qtaL=qtaKg;
        }
    } else {
        qtaL = t.getNewValue();
        if(um.toLowerCase().equals("kg") && massa>0d){
            if(massa<99d) qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
            else qtaKg=qtaL;
        }
        else{
            qtaKg=qtaL;
        }
    }

    // The giacenza limit is checked only when all of these hold: a new operation, vessel
    // management on, a vessel whose group flag is off, and a litre-based product (unit l, or kg
    // with a positive density). In every other case the typed value is stored unchecked.
    if (!flag_modifica) {
        //scarico uva
        if (GESTIONE_VASCHE) {
            if (!flg_gruppoVaso) {
                //vasca non gruppo
                if((um.toLowerCase().equals("kg") && massa>0d) || um.toLowerCase().equals("l")){
                    //scarico litri
                    double fr = giacenza ;
                    // Compares the derived litres with the stock. With giacenza 500 and density
                    // 1.2, typing 600 kg gives 500 L and passes, while typing 610 kg gives 508.333
                    // L and is rejected.
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow())
                        .setColumn_qtaKg(t.getNewValue());
                    }
                    else{
                        error="La Qta inserita non può essere superiore alla Giacenza.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        return;
                    }
                } 
                else{
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());   
                }
            } // chiude se non gruppo
            else {
                //vasca gruppo
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
            }
        } 
        else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
        }
    } // chiude modifica flag false
    else {
        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
    }

    // Writes the quantity the user did not type: litres after a kg edit, kilograms after a litre
    // edit. KG_ROUNDUP applies only in the second case.
    if (nomeColonna.toLowerCase().contains("kg")) {
        d.setColumn_qtaL(qtaL);
      } else {
        if(KG_ROUNDUP)qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
          d.setColumn_qtaKg(qtaKg);
      }
    }

  /**
   * Commit handler for the discharge litre column. It matches scaricoControlloKg, including the
   * header-text rule and the giacenza limit, except that the typed value is stored through
   * setColumn_qtaL.
   */
  public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
    ColumnTablePoolCompleta d = t.getRowValue();
    double giacenza = d.getColumn_giacenza();
    String nomeColonna = t.getTableColumn().getText();
    int id_vaso = d.getColumn_id();

    // gestione
    boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

    String prodotto = d.getColumn_prodotto();
    String sian = "";
    String categoria = "";
    String um = "";
    String error = "";
    double massa = 0d;
    if (!prodotto.equals("")) {
        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
        categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
        um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        massa = 0D;
        if (!sian.contains("#ERR")) {
            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            for (int i = 0; i < ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                massa = obj.getDouble("sian_massa_volumica");
            }
        }
    }
    double qtaKg = 0d;
    double qtaL = 0d;

    if (nomeColonna.toLowerCase().contains("kg")) {
        qtaKg = t.getNewValue();
        if(um.toLowerCase().equals("kg") && massa>0d){
            if(massa<99d)qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
            else qtaL=qtaKg;
        }
        else{
            qtaL=qtaKg;
        }
    } else {
        qtaL = t.getNewValue();
        if(um.toLowerCase().equals("kg") && massa>0d){
            if(massa<99d) qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
            else qtaKg=qtaL;
        }
        else{
            qtaKg=qtaL;
        }
    }

    if (!flag_modifica) {
        //scarico uva
        if (GESTIONE_VASCHE) {
            if (!flg_gruppoVaso) {
                //vasca non gruppo
                if((um.toLowerCase().equals("kg") && massa>0d) || um.toLowerCase().equals("l")){
                    //scarico litri
                    double fr = giacenza ;
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow())
                        .setColumn_qtaL(t.getNewValue());
                    }
                    else{
                        error="La Qta inserita non può essere superiore alla Giacenza.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        return;
                    }
                } 
                else{
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());   
                }
            } // chiude se non gruppo
            else {
                //vasca gruppo
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }
        } 
        else {
            t.getTableView().getItems().get(t.getTablePosition().getRow())
            .setColumn_qtaL(t.getNewValue());
        }
    } // chiude modifica flag false
    else {
        t.getTableView().getItems().get(t.getTablePosition().getRow())
        .setColumn_qtaL(t.getNewValue());
    }

    if (nomeColonna.toLowerCase().contains("kg")) {
        d.setColumn_qtaL(qtaL);
        } else {
          if(KG_ROUNDUP)qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
        d.setColumn_qtaKg(qtaKg);
      }
    }
  
  /**
   * Commit handler for the load litre column. It derives litres and kilograms as the discharge
   * handlers do. For a new operation with vessel management on and a litre-based product, it
   * checks the litres against the row's residuo multiplied by 100; the vessel group flag plays no
   * part here. The typed value is stored through setColumn_qtaL, and the counterpart quantity is
   * written afterwards.
   */
  public void caricoControlloL(CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
    ColumnTablePoolCompleta d = t.getRowValue();
    double giacenza = d.getColumn_giacenza();
    String nomeColonna = t.getTableColumn().getText();
    double residuo = d.getColumn_residuo();
    String prodotto = d.getColumn_prodotto();
    String sian = "";
    String categoria = "";
    String um = "";
    String error = "";
    double massa = 0d;
    if (!prodotto.equals("")) {
        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
        categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
        um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        massa = 0D;
        if (!sian.contains("#ERR")) {
            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            for (int i = 0; i < ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                massa = obj.getDouble("sian_massa_volumica");
            }
        }
    }
    double qtaKg = 0d;
    double qtaL = 0d;

    if (nomeColonna.toLowerCase().contains("kg")) {
        qtaKg = t.getNewValue();
        if(um.toLowerCase().equals("kg") && massa>0d){
            if(massa<99d)qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
            else qtaL=qtaKg;
        }
        else{
            qtaL=qtaKg;
        }
    } else {
        qtaL = t.getNewValue();
        if(um.toLowerCase().equals("kg") && massa>0d){
            if(massa<99d) qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
            else qtaKg=qtaL;
        }
        else{
            qtaKg=qtaL;
        }
    }

    if (!flag_modifica) {
        if (GESTIONE_VASCHE) {
            //carico vasca con litri
            if((um.toLowerCase().equals("kg") && massa>0d) || um.toLowerCase().equals("l")){
                //controllo sul residuo
                double fr = FXMLDocumentController.util.MyMathRound(residuo*100d,3);
                // The limit is residuo*100 passed through MyMathRound with 3. A residuo of 12.5
                // allows up to 1250 litres, so 1300 is rejected with a toast and the row is left
                // unchanged.
                if (qtaL <= fr) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow())
                    .setColumn_qtaL(t.getNewValue());
                } 
                else{
                    error="La Qta inserita non può essere superiore al Residuo.";
                    FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                    return;
                }
            } 
            else{
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());   
            }
        } 
        else {
            t.getTableView().getItems().get(t.getTablePosition().getRow())
            .setColumn_qtaL(t.getNewValue());
        }
    }
    else{
        t.getTableView().getItems().get(t.getTablePosition().getRow())
                        .setColumn_qtaL(t.getNewValue());
    }
    if (nomeColonna.toLowerCase().contains("kg")) {
        d.setColumn_qtaL(qtaL);
      } else {
          if(KG_ROUNDUP)qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
        d.setColumn_qtaKg(qtaKg);
      }
    }

  /**
   * Commit handler for the load kilogram column. It uses the same conversion and residuo limit as
   * caricoControlloL, but stores the typed value through setColumn_qtaKg.
   */
  public void caricoControlloKg(CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
    ColumnTablePoolCompleta d = t.getRowValue();
    double giacenza = d.getColumn_giacenza();
    String nomeColonna = t.getTableColumn().getText();
    double residuo = d.getColumn_residuo();
    String prodotto = d.getColumn_prodotto();
    String sian = "";
    String categoria = "";
    String um = "";
    String error = "";
    double massa = 0d;
    if (!prodotto.equals("")) {
        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
        categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
        um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        massa = 0D;
        if (!sian.contains("#ERR")) {
            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            for (int i = 0; i < ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                massa = obj.getDouble("sian_massa_volumica");
            }
        }
    }
    double qtaKg = 0d;
    double qtaL = 0d;

    if (nomeColonna.toLowerCase().contains("kg")) {
        qtaKg = t.getNewValue();
        if(um.toLowerCase().equals("kg") && massa>0d){
            if(massa<99d)qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
            else qtaL=qtaKg;
        }
        else{
            qtaL=qtaKg;
        }
    } else {
        qtaL = t.getNewValue();
        if(um.toLowerCase().equals("kg") && massa>0d){
            if(massa<99d) qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
            else qtaKg=qtaL;
        }
        else{
            qtaKg=qtaL;
        }
    }

    if (!flag_modifica) {
        if (GESTIONE_VASCHE) {
            //carico per kg
            if((um.toLowerCase().equals("kg") && massa>0d) || um.toLowerCase().equals("l")){
                //controllo sul residuo
                double fr = FXMLDocumentController.util.MyMathRound(residuo*100d,3);
                if (qtaL <= fr) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow())
                    .setColumn_qtaKg(t.getNewValue());
                }
                else{
                    error="La Qta inserita non può essere superiore al Residuo.";
                    FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                    return;
                }
            } 
            else{
                t.getTableView().getItems().get(t.getTablePosition().getRow())
                        .setColumn_qtaKg(t.getNewValue());   
            }
        } 
        else {
           t.getTableView().getItems().get(t.getTablePosition().getRow())
                        .setColumn_qtaKg(t.getNewValue());
        }
    } 
    else{
        t.getTableView().getItems().get(t.getTablePosition().getRow())
                        .setColumn_qtaKg(t.getNewValue());
    }
    if (nomeColonna.toLowerCase().contains("kg")) {
        d.setColumn_qtaL(qtaL);
      } else {
          if(KG_ROUNDUP)qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
        d.setColumn_qtaKg(qtaKg);
      }
    }

  /**
   * Deletes the selected operation through elimina, which asks for the PROCEDI confirmation. It
   * then unlocks the load product field, resets the form and reloads the list, whether or not the
   * deletion was confirmed. Nothing happens when no row is selected.
   */
  @FXML
  void btnEliminaMovimento(ActionEvent event) {
    ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
    if (oper != null) {
      try {
        int id_delete = oper.getColumn_id();
        this.elimina(id_delete);
        this.editText_prodotto2.setEditable(true);
        this.clearCampi();
        this.resetta();
        this.refreshLista();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Opens manuale_cert.pdf with the desktop's default application on a new thread, so the handler
   * returns at once. Nothing happens when Desktop is not supported.
   */
  @FXML
  private void btnInfoAction(ActionEvent event) {
    new Thread(() -> {
    try {
      if (Desktop.isDesktopSupported()) {
        String br = FXMLDocumentController.util.getPathSO();
        String workingDir = System.getProperty("user.dir");
        // The path is the working directory, the separator from getPathSO, doc, the separator
        // again, and the file name.
        String pathToSave = workingDir + br + "doc" + br + "manuale_cert.pdf";
        File myFile = new File(pathToSave);
        Desktop.getDesktop().open(myFile);
      }
    } catch (Exception ex) {
        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
    }
    }).start();
  }

  /**
   * Starts a blank operation: unlocks the product field, hides the invio_sian controls, empties
   * both tables and the fields, and reloads the operation list.
   */
  @FXML
  void btnNuovaOperazione(ActionEvent event) {
    try {
      editText_prodotto2.setEditable(true);
      this.clearCampi();
      this.resetta();
      this.refreshLista();
    } catch (Exception e) {
    }
  }

  /**
   * Opens the search window for operation code SU as an application-modal dialog and, after it
   * closes, uses its result to fill the operations table.
   */
  @FXML
  void btnRicercaOperazione(ActionEvent event) {
    try {
      

      FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
      Stage stage = new Stage();
      stage.setMaximized(false);
      stage.setTitle("Ricerca");
      Scene scene = new Scene((Pane) loader.load());

      // The second entry returned by checkLayout names the theme; an unknown name adds no
      // stylesheet.
      List<String> check = FXMLDocumentController.util.checkLayout();
      String layout = check.get(1).trim();
      if (layout.equals("Layout Default") || check.equals("")) {
          scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
      } else if (layout.equals("Layout Chiaro")) {
          scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);

      } else if (layout.equals("Layout Scuro")) {
          scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
      }

      stage.setScene(scene);
      stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
      RicercaStampaOperazioneController controller = loader.getController();
      controller.setOperazione("SU");

      stage.initModality(Modality.APPLICATION_MODAL);
      stage.setResizable(false);
      stage.showAndWait();

      // An empty result reloads the full list, and a result starting with #ERR: is shown as an
      // error. Anything else is a JSON array whose records replace the table contents.
      String resultJSON = controller.getResult();
      if (resultJSON.equals("")) {
        this.refreshLista();
      } else {

        String r = "";
        if (!resultJSON.startsWith("#ERR:")) {
          lista_operazioni.clear();
          JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
          for (int i = 0; i < arrayJson.length(); i++) {
            try {
              JSONObject rec = arrayJson.getJSONObject(i);
              // data_oper arrives as year-month-day and is shown as day-month-year through
              // AnnoMeseGiornoTOGiornoMeseAnno.
              String currentDate = FXMLDocumentController.util
                      .AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
              lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"),
                                                                    currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), 
                                                                    rec.getString("cod_tipo_vino"),rec.getInt("progressivo")));
            } catch (org.json.JSONException | ParseException ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
              // A bad record ends the handler at once, so the rows already added stay in the list
              // and the form is not reset.
              return;
            }
          }
          table_operazioni.setItems(lista_operazioni);
        } 
        else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
        }

      }
      this.clearCampi();
      this.resetta();
    } catch (IOException | JSONException ex) {
      Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Runs salva and only logs an exception; salva itself reports validation and server errors
   * through alerts.
   */
  @FXML
  void btnSalvaMovimento(ActionEvent event) {
    try {
      this.salva();
    } catch (Exception ex) {
      Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Loads the selected operation for editing: the load product field is locked, the form is reset,
   * and modifica rebuilds both tables from the database.
   */
  @FXML
  void modificaMovimentazione(ActionEvent event) {

    ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
    if (oper != null) {
      try {

        this.editText_prodotto2.setEditable(false);
        this.clearCampi();
        this.resetta();
        this.refreshLista();

        // Assigned after resetta, which zeroes it; modifica resets again and restores it from its
        // argument.
        this.idRowSelected = oper.getColumn_id();
        this.modifica(this.idRowSelected);
      } catch (Exception ex) {
        Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }

  /**
   * Replaces lista_operazioni with a fresh list from refreshListaOperazioni for operation code SU
   * and binds the new list to the table; the clear empties the old list before it is dropped.
   */
  public void refreshLista() throws JSONException {
    lista_operazioni.clear();
    this.lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("SU", -WBS_SHOW_LISTE_OPERAZIONI);
    table_operazioni.setItems(lista_operazioni);
  }
  
  /**
   * Shows the external documents recorded in c_movimenti_mx for the selected operation as an
   * information alert, one per line.
   */
  @FXML
  void btnCheckMexalDoc(ActionEvent event) {
    try{
      ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
      if(oper!=null) { 
        List<String> strSQL = new ArrayList<>();
                    List<String> tipoSQL = new ArrayList<>();
                    List<Boolean> lastID = new ArrayList<>();
                    String strJson="";
                    String data_select="";
                    strSQL=new ArrayList<String>();
                    tipoSQL=new ArrayList<String>();
                    lastID=new ArrayList<Boolean>();

                    lastID.add(false);
                    // A single read query; makeStringJsonDB wraps it for the dbInteraction request
                    // sent to the server.
                    strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+oper.getColumn_id());
                    tipoSQL.add("select");
                    strJson=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);

                    data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        List<String> stringa=new ArrayList();
                         for (int i = 0; i < arrayJson.length(); i++) {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // Each line is the sigla, a space, series/number, a space, the date
                            // turned to day-month-year, and a newline.
                            stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                        }
                        // The list's toString wraps the items in brackets and separates them with
                        // commas. Removing the brackets and every comma leaves the lines
                        // themselves, and trim drops the outer whitespace.
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
                    }
                    else {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }
      }
    }catch (JSONException | ParseException e) {
        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
    }
  }

  /**
   * Adds one discharge row. A modal product search comes first, then, for litre-based products, a
   * modal vessel search. Litre-based products get a vessel row, deduplicated by vessel code. Other
   * products get a row without a vessel, holding the product's stock from giacenzaVino.
   */
  @FXML
  void btnAggiungi1(ActionEvent event) {
    try {
        
      FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
      Stage stage = new Stage();
      stage.setMaximized(false);
      stage.setTitle("Prodotto");
      stage.setScene(new Scene((Pane) loader.load()));
      SearchProdottoPool controller = loader.getController();
      HashMap lis = FXMLDocumentController.util.getParameters();
      // Reads GESTIONE_VASCHE from the parameters again into a local that shadows the field; when
      // true, the product search receives >0 as its third argument.
      boolean GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
      String rt = "";
      if (GESTIONE_VASCHE) {
        rt = ">0";
      }
      controller.setSearch("",
              " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1 OR CAST(a.sian_cod_stato_fisico AS UNSIGNED)=0) AND "
              + "((CAST(a.sian_cat_prodotto AS UNSIGNED)>=1 OR CAST(a.sian_cat_prodotto AS UNSIGNED)<=14) "
              + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) "
              + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=42) "
              + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=19 OR CAST(a.sian_cat_prodotto AS UNSIGNED)<=31) "
              + ") ",
              rt);

      stage.initModality(Modality.APPLICATION_MODAL);
      stage.setResizable(false);
      stage.showAndWait();
      // The values are read after showAndWait returns, that is, after the user closes the dialog;
      // an empty code means nothing was chosen and the method ends.
      String prodotto = controller.getCodice();
      String descrd = controller.getDesString();
      String attocert = controller.getAttoCert();
      String anno = controller.getAnno();
      Double capacita= controller.getCapacita();
      String idd=controller.getID();
      stage.close();

      if (!prodotto.equals("")) {

        String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
        String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
        String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        double massa = 0d;
        if (!prodotto.equals("")) {
          if (!sian.contains("#ERR")) {
            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            for (int i = 0; i < ar.length(); i++) {
              JSONObject obj = ar.getJSONObject(i);
              massa = obj.getDouble("sian_massa_volumica");
            }
          }
          // Vessel rows need a litre-based product: unit l, or kg with a positive density. With
          // vessel management on, the vessel filter offers only vessels with stock of this
          // product, grouped by vessel code.
          if(um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa>0d)) {
              // gestione vasca
              loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
              stage = new Stage();
              stage.setMaximized(false);
              stage.setTitle("Vasca");
              stage.setScene(new Scene((Pane) loader.load()));
              SearchVasca controller2 = loader.getController();
              if(GESTIONE_VASCHE) controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodotto + "' GROUP BY codice_vaso ");
              else controller2.setSearch(" GROUP BY codice_vaso ", "");
              stage.initModality(Modality.APPLICATION_MODAL);
              stage.setResizable(false);
              stage.showAndWait();

              String codice = controller2.getCodice();
              String descr = controller2.getDescrizione();
              capacita = controller2.getCapacita();
              Double giacenza = controller2.getGiacenza();
              int idd2 = controller2.getID();

              // A vessel code already in lista_1 is rejected with a toast instead of adding a
              // second row.
              if (!codice.equals("")) {
                  int s = 0;
                  for (int i = 0; i < lista_1.size(); i++) {
                      if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) {
                          s = s + 1;
                      }
                  }
                  if (s == 0) {
                      // The new row has both quantities at 0, invio set to true, and the vessel's
                      // stock and capacity from the search; the vessel's capacity replaces the
                      // value the product search returned.
                      lista_1.add(new ColumnTablePoolCompleta(idd2, prodotto, descrd, codice, descr, giacenza, capacita, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0d, 3), FXMLDocumentController.util.MyMathRound(0d, 3), true, "", "", null, null, "", "", "", 0d, "", "", "", "", "0.0", "0.0", "", "", "",0d));
                  } else {
                      FXMLDocumentController.toast.startToast("Vasca già inserita.","INFORMAZIONE","INFORMAZIONE");
                }
              }
          }
          else {
            // non usa gestione vasche
                JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                // The stock is the litri of the last record returned; a bad record shows an alert
                // and the loop continues.
                Double giacenza = 0d;
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        giacenza = rec.getDouble("litri");
                    } catch (org.json.JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }
                // Row without a vessel: id 0, an empty vessel code and invio false. No duplicate
                // check applies, so adding the same product twice gives two rows.
                lista_1.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0d, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0d, 3), FXMLDocumentController.util.MyMathRound(0d, 3), false, "", "", null, null, "", "", "", 0d, "", "", "", "", "0.0", "0.0", "", "", "",0d));

         }
        }
      }

    } catch (IOException | URISyntaxException | JSONException e) {
        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
    }
  }

  /**
   * Removes the selected discharge row; an index of -1 means no selection and leaves the list as
   * it is.
   */
  @FXML
  void btnElimina1(ActionEvent event) {
    try {
      int idriga = table_vasca1.getSelectionModel().getSelectedIndex();
      if (idriga != -1) {
        lista_1.remove(idriga);
        table_vasca1.refresh();
      }
    } catch (Exception e) {
        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
    }
  }

  /**
   * Adds one target vessel for the load product typed in editText_prodotto2. With vessel
   * management on, it passes two filters to the vessel search: one for empty vessels and the
   * vessels listed in id_vasca, and one for vessels with residuo above 0 that hold this product or
   * are flagged as a group. A product that is not litre-based gets a row without a vessel instead.
   */
  @FXML
  void btnAggiungi2(ActionEvent event) {
    try {
        List<Integer> id_vasca = new ArrayList<>();
      // Collects the ids of discharge rows whose litres equal their whole giacenza, using exact
      // double equality: a row with giacenza 300 and qtaL 300 adds its id, while 299.999 does not.
      for(int i=0;i<lista_1.size();i++) {
          double val = lista_1.get(i).getColumn_giacenza();
          double val2 = lista_1.get(i).getColumn_qtaL();
          if(val==val2) id_vasca.add(lista_1.get(i).getColumn_id());
      }
      HashMap map = FXMLDocumentController.util.getParameters();
      boolean GESTIONE_VASCHE = (Boolean) map.get("GESTIONE_VASCHE");
      // An empty product ends the method after the lookups, adding nothing.
      String prodotto =editText_prodotto2.getText().trim();
      String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
      String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
      String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
      double massa = 0d;
      if (!prodotto.equals("")) {
       if (!sian.contains("#ERR")) {
         JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
         for (int i = 0; i < ar.length(); i++) {
           JSONObject obj = ar.getJSONObject(i);
            massa = obj.getDouble("sian_massa_volumica");
         }
        }
        if(um.toLowerCase().equals("l")|| (um.toLowerCase().equals("kg") && massa>0d)) {
            // gestione vasca
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Vasca");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchVasca controller2 = loader.getController();
            if (GESTIONE_VASCHE) {
                // With ids 7 and 9 collected, the first filter becomes WHERE giacenza=0 OR id=7 OR
                // id=9 GROUP BY codice_vaso, with extra spaces.
                String src = " WHERE giacenza=0 ";
                for(int i=0;i<id_vasca.size();i++) {
                    src=src+" OR id="+id_vasca.get(i)+" ";
                }
                src=src+" GROUP BY codice_vaso";
                controller2.setSearch(src, " WHERE (residuo>0 AND cod_tipo_vino='" + prodotto + "' AND flg_gruppo='0') OR (residuo>0 AND flg_gruppo='1') GROUP BY codice_vaso ");
            } else {
                controller2.setSearch(" GROUP BY codice_vaso ", "");
            }
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String codice = controller2.getCodice();
            String descr = controller2.getDescrizione();
            Double capacita = controller2.getCapacita();
            Double giacenza = controller2.getGiacenza();
            int id = controller2.getID();
            if (!codice.equals("")) {
               int s=0;
                for(int i=0;i<lista_2.size();i++) {
                    if(lista_2.get(i).getColumn_codiceVasca().equals(codice)) {
                        s=s+1;
                    }
                }
                // Same duplicate rule as btnAggiungi1, applied to the vessel code within lista_2.
                if(s==0) {
                    lista_2.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, capacita, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0d, 3), FXMLDocumentController.util.MyMathRound(0d, 3), true, "", "", null, null, "", "", "", 0d, "", "", "", "", "", "", "", "", "",0d));
                }
                else FXMLDocumentController.toast.startToast("Vasca già inserita.","INFORMAZIONE","INFORMAZIONE");
            }  
        }
        else{
             // non usa gestione vasche
                JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                Double giacenza = 0d;
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        giacenza = rec.getDouble("litri");
                    } catch (org.json.JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }
                // Row without a vessel for the load product, with id 0 and invio true.
                lista_2.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0d, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0d, 3), FXMLDocumentController.util.MyMathRound(0d, 3), true, "", "", null, null, "", "", "", 0d, "", "", "", "", "", "", "", "", "",0d));
        }
      }
       
    }catch (IOException | URISyntaxException | JSONException e) {
        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
    }
  }

  /**
   * Removes the selected load row; an index of -1 means no selection.
   */
  @FXML
  void btnElimina2(ActionEvent event) {
    try {
      int idriga = table_vasca2.getSelectionModel().getSelectedIndex();
      if (idriga != -1) {
        lista_2.remove(idriga);
        table_vasca2.refresh();
      }
    } catch (Exception e) {
        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
    }
  }


  
  /**
   * Sets up the tab in this order: reads three parameters, binds every column, hides the stock
   * columns without vessel management, resets the form, loads the operation list, installs the
   * editing cells and commit handlers, sets today's date, limits the notes to 250 characters, adds
   * the product listener, and finally binds lista_1 and lista_2. An exception stops the sequence
   * where it occurs and only shows an alert, so the later steps, including the table bindings, are
   * then skipped.
   */
  @Override
  public void initialize(URL url, ResourceBundle rb) {

      try {
          HashMap lis = FXMLDocumentController.util.getParameters();
          // An absent parameter makes the unboxing cast throw, which lands in the catch at the
          // end.
          GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
          KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
          WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");

          // PropertyValueFactory finds each value by property name, so each string must match a
          // getter or property on the row class.
          checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
          column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
          column_data.setCellValueFactory(new PropertyValueFactory<>("column_data"));
          column_operazione.setCellValueFactory(new PropertyValueFactory<>("column_operazione"));
          column_codicetipovino.setCellValueFactory(new PropertyValueFactory<>("column_codicetipovino"));
          column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
          column_progressivo.setCellValueFactory(new PropertyValueFactory<>("column_progressivo"));
          checked.setCellFactory(
                  new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
              @Override
              public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
                  return new CheckBoxTableCell<>();
              }
          });

         
          // scarico
          column_invio1.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
          column_idvasca1.setCellValueFactory(new PropertyValueFactory<>("column_id"));
          column_codicevasca1.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
          column_descrvasca1.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
          column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
          column_capacitavasca1.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
         
          column_prodotto1.setCellValueFactory(new PropertyValueFactory<>("column_prodotto"));
          column_prodottodescr1.setCellValueFactory(new PropertyValueFactory<>("column_prodottodescr"));
          column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcolpot"));
          column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoleff"));
          column_qtaKg1.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
          column_qtaL1.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
          column_altrevarieta1.setCellValueFactory(new PropertyValueFactory<>("column_altrevarieta"));
          column_titoloalcoltot1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoltot"));
          column_percigp1.setCellValueFactory(new PropertyValueFactory<>("column_percigp"));
          column_capacita1.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));

          // carico
          column_capacita2.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
          column_invio2.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
          column_idvasca2.setCellValueFactory(new PropertyValueFactory<>("column_id"));
          column_codicevasca2.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
          column_descrizionevasca2.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
          column_giacenzavasca2.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
          column_residuovasca2.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
          column_qtavascaKg2.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
          column_qtavascaL2.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));

          

          // Without vessel management, the stock columns, the load residue column, and the
          // discharge column bound to column_residuo are hidden; the data stays in the rows.
          if(!GESTIONE_VASCHE){
              column_giacenzavasca1.setVisible(false);
              column_giacenzavasca2.setVisible(false);
              column_residuovasca2.setVisible(false);
              column_capacitavasca1.setVisible(false);
          }
          // resetta runs before the bindings at the end, so here it empties the tables' default
          // item lists; lista_1 and lista_2 are bound only afterwards.
          this.editText_prodotto2.setEditable(true);
          this.clearCampi();
          this.refreshLista();
          this.flag_modifica = false;
          this.resetta();

          // Each factory call creates a new cell, as TableView needs a separate cell instance for
          // each visible cell.
          Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag
                  = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
              @Override
              public TableCell call(TableColumn p) {
                  return new EditingCellBoolean();
              }
          };
          Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico
                  = (TableColumn<ColumnTablePoolCompleta, Double> p) -> {
              return new EditingCellDoubleScarico3("");
          };
          Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico
                  = (TableColumn<ColumnTablePoolCompleta, Double> p) -> {
              return new EditingCellDoubleCarico3("");
          };
          Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDoubleString
                  = (TableColumn<ColumnTablePoolCompleta, String> p) -> {
              return new EditingCellDoubleString();
          };
          Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> cellDoublePool
                  = (TableColumn<ColumnTablePoolCompleta, Double> p) -> {
              return new EditingCellDoublePoolCompleta();
          };
          Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> combo_tenorezuccheri
                  = new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
              @Override
              public TableCell call(TableColumn p) {
                  return new ComboBoxCell(lista_cmbx_tenorezucchero);
              }
          };
          
          // scaricoCarico
          column_invio1.setCellFactory(invioflag);  // metti scarico click
          // The invio flag is stored straight into the row; no check applies.
          column_invio1.setOnEditCommit(t
                  -> (t.getTableView().getItems().get(t.getTablePosition().getRow()))
                          .setColumn_invio((boolean) t.getNewValue()));

          // Each quantity column is routed to its handler: kilograms to scaricoControlloKg and
          // litres to scaricoControlloL, and likewise for the load table below. An exception
          // thrown by a handler ends that edit without a message.
          column_qtaKg1.setCellFactory(scarico);
          column_qtaKg1.setOnEditCommit(t -> {
              try {
                  scaricoControlloKg(t);
              } catch (Exception e) {        
              }
          });

          column_qtaL1.setCellFactory(scarico);
          column_qtaL1.setOnEditCommit(t -> {
              try {
                  scaricoControlloL(t);
              } catch (Exception e) {
              }
          });

          // The alcohol, variety and percentage columns store the committed text as it is;
          // insert_update later writes these strings into the discharge movement.
          column_titoloalcolpot1.setCellFactory(cellDoubleString);
          column_titoloalcolpot1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                  t.getTableView().getItems().get(t.getTablePosition().getRow())
                          .setColumn_titoloalcolpot(t.getNewValue());
              }

          });

          column_titoloalcoleff1.setCellFactory(cellDoubleString);
          column_titoloalcoleff1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                  t.getTableView().getItems().get(t.getTablePosition().getRow())
                          .setColumn_titoloalcoleff(t.getNewValue());
              }

          });

          column_altrevarieta1.setCellFactory(cellDoubleString);
          column_altrevarieta1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                  t.getTableView().getItems().get(t.getTablePosition().getRow())
                          .setColumn_altrevarieta(t.getNewValue());
              }

          });

          column_titoloalcoltot1.setCellFactory(cellDoubleString);
          column_titoloalcoltot1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {

              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                  t.getTableView().getItems().get(t.getTablePosition().getRow())
                          .setColumn_titoloalcoltot(t.getNewValue());
              }

          });

          column_percigp1.setCellFactory(cellDoubleString);
          column_percigp1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {

              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                  t.getTableView().getItems().get(t.getTablePosition().getRow())
                          .setColumn_percigp(t.getNewValue());
              }

          });

          // carico carico
          column_invio2.setCellFactory(invioflag);  // metti scarico click
          column_invio2.setOnEditCommit(t
                  -> (t.getTableView().getItems().get(t.getTablePosition().getRow()))
                          .setColumn_invio((boolean) t.getNewValue()));

          // Load kilograms go to caricoControlloKg; load litres, below, go to caricoControlloL.
          column_qtavascaKg2.setCellFactory(carico);
          column_qtavascaKg2.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                  try {
                      try {
                          caricoControlloKg(t);
                      } catch (Exception e) {
                          
                      }
                  } catch (Exception e) {
                  }
              }

          });

          column_qtavascaL2.setCellFactory(carico);
          column_qtavascaL2.setOnEditCommit(t -> {
              try {
                  caricoControlloL(t);
              } catch (Exception e) {
              }
          });

        
          // New operations default to today; modifica replaces this with the saved date.
          dtp_data.setValue(LocalDate.now());
          // limite note
          Utility.addTextLimiter(this.note, 250);
          
          // Typing the first character into the load product field opens the modal product search.
          // A chosen code is written back and the field is locked; a cancelled search empties and
          // unlocks the field. Writing back fires this listener again, but a second dialog opens
          // only when the written code is one character long.
          editText_prodotto2.textProperty().addListener((observable, oldValue, newValue) -> {
              try{
                if(!newValue.equals("") && newValue.length()==1) {
                      FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                      Stage stage = new Stage();
                      stage.setMaximized(false);
                      stage.setTitle("Prodotto");
                      stage.setScene(new Scene((Pane) loader.load()));
                      SearchProdottoPool controller = loader.getController();
                      String rt="";
                      // The filter text goes to the search controller unchanged; the third
                      // argument here is always empty, unlike in btnAggiungi1.
                      controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1 OR CAST(a.sian_cod_stato_fisico AS UNSIGNED)=0) AND "
                                                                          + "((CAST(a.sian_cat_prodotto AS UNSIGNED)>=1 OR CAST(a.sian_cat_prodotto AS UNSIGNED)<=14) "
                                                                                  + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=19 OR CAST(a.sian_cat_prodotto AS UNSIGNED)<=31)"
                                                                                  + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) "
                                                                                  + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=42) "
                                                                                  + ") ",rt);
                      stage.initModality(Modality.APPLICATION_MODAL);
                      stage.setResizable(false);
                      stage.showAndWait();
                      String codice=controller.getCodice();
                      String descr =controller.getDesString();
                      String attocert=controller.getAttoCert();
                      String stato=controller.getStatoFisico();
                      String anno=controller.getAnno();
                      Double capacita=controller.getCapacita();
                      String idd=controller.getID();
                      if(!codice.equals("")){
                          this.editText_prodotto2.setText(codice);
                          this.editText_prodotto2.setEditable(false);
                          this.editText_prodottodescrizione2.setText(descr);
                      }else{
                          this.editText_prodotto2.setText("");
                          this.editText_prodotto2.setEditable(true);
                          this.editText_prodottodescrizione2.setText("");
                      }
                      stage.close();
                }
              } catch (Exception ex) {
                  FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
              }
            });
          

          // popolo le tabelle
          this.table_vasca1.setItems(lista_1);
          // Binding happens last, so the tables show the same list objects that the handlers,
          // salva and insert_update read.
          this.table_vasca2.setItems(lista_2);


      } catch (Exception ex) {
          FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
      }

  }
  
  
  /**
   * Hides the invio_sian checkbox and label, and resets the checkbox to text 0 and unselected.
   * insert_update parses that text as an integer, so it must stay numeric.
   */
  public void clearCampi() {
    this.check_idSian.setVisible(false);
    this.label_Sian.setVisible(false);
    this.check_idSian.setText("0");
    this.check_idSian.setSelected(false);
  }

  /**
   * Saves the form in this order: totals and date, validation of both products, the PROCEDI
   * question for edits, a status check on the server, one discharge document for the linked
   * discharge products, one load document, and finally insert_update. A failure after a document
   * exists deletes the documents created so far. A failure before that returns with an alert and
   * sends nothing.
   */
  public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
      
        controlIfChangeDate=false;
        // recuper tutti i campi
        String prodotto1 = "";
        String prodotto2 = "";
        String prodotto3 = "";
        String prodotto4 = "";
        String titoloalcoltot1 = "";
        String titoloalcolpot1 = "";
        String titoloalcoleff1 = "";
        String num_prot1 = "";
        String ente_cert1 ="";
        String data_ido1 = "";
        String tenore_zucchero1 = "";
        String tenore_zucchero3="";
        String titoloalcoltot2 = "";
        String titoloalcoltot3 = "";
        String titoloalcolpot2 = "";
        String titoloalcolpot4 = "";
        String titoloalcoleff2 = "";
        String tenore_zucchero2 = "";
        String montegradi = "";
        String perc_igp1 = "";
        String perc_igp2 = "";
        String perc_igp3 = "";
        String note = "";
        String data_operazione = "";
        String temp_double = "";
        double qtaL1 = 0d;
        double qtaKg2 = 0d;
        double qtaL2 = 0d;
        double qtaKg1 = 0d;
        double qtaL3 = 0d;
        double qtaKg3 = 0d;
        String invio_sian_oper = "";
        String altre_varieta2 = "";
        String num_doc_giust = "";
        String data_doc_giust = "";

        prodotto2 = this.editText_prodotto2.getText().trim();
        
        note = this.note.getText().trim();

        // Totals over all rows: discharge rows of 100 and 50 L give a qtaL1 of 150. The load
        // totals qtaKg2 and qtaL2 become the quantities of the single load movement and of its
        // document.
        for (int i = 0; i < lista_1.size(); i++) {
            qtaKg1 = qtaKg1 + lista_1.get(i).getColumn_qtaKg();
            qtaL1 = qtaL1 + lista_1.get(i).getColumn_qtaL();
        }
        for (int i = 0; i < lista_2.size(); i++) {
            qtaKg2 = qtaKg2 + lista_2.get(i).getColumn_qtaKg();
            qtaL2 = qtaL2 + lista_2.get(i).getColumn_qtaL();
        }


        // With no date chosen, data_operazione stays empty and is passed on as it is.
        LocalDate dat = dtp_data.getValue();
        if (dat != null) {
            data_operazione = dat.toString();
        }

        // Collects one message per blocking problem; a non-null first entry later means validation
        // failed.
        String campi_vuoti[] = new String[20];
        int count = 0;
        for (int i = 0; i < lista_1.size(); i++) {
            prodotto1 = lista_1.get(i).getColumn_prodotto();
            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
                count = count + 1;
            } else {
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String stato_fisico = "";
                String atto_certificato = "";
                String classificazione = "";
                String pratica_enologica = "";
                // The fields come from the last record of the product's JSON; an empty
                // classification or physical state blocks the save.
                for (int k = 0; k < ret.length(); k++) {
                    JSONObject obj = ret.getJSONObject(k);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    atto_certificato = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                }
                titoloalcolpot1 = lista_1.get(i).getColumn_titoloalcolpot();
                titoloalcoleff1 = lista_1.get(i).getColumn_titoloalcoleff();

                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione Scarico) Campo bloccante";
                    count = count + 1;
                }

                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(StatoFisico Scarico) Campo bloccante";
                    count = count + 1;
                }

            }
        }
      
        // The load product is checked the same way: an empty code, an empty physical state or an
        // empty classification each adds a message.
        if (prodotto2.equals("")) {
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante ";
            count = count + 1;
        } else {
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String stato_fisico = "";
            String pratica_enologica = "";
            String classificazione = "";
            for (int i = 0; i < ret.length(); i++) {
                JSONObject obj = ret.getJSONObject(i);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                classificazione = obj.getString("sian_classificazione");
                
            }
            if (stato_fisico.equals("")) {
                campi_vuoti[count] = "(Prodotto carico) Stato Fisico Campo bloccante";
                count = count + 1;
            }
            if (classificazione.equals("")) {
                campi_vuoti[count] = "(Prodotto carico) Classificazione Campo bloccante";
                count = count + 1;
            }
        }
        
                HashMap lis = FXMLDocumentController.util.getParameters();
                String colleg = lis.get("MEXAL_COLLEGAMENTO").toString();
                String colleg_prodotti = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
                String produzioneS = lis.get("MEXAL_PRODUZIONE").toString();
               
                
                 
        // When editing, the PROCEDI question is asked only if the invio_sian checkbox is
        // unselected and checkIFSameDate reports a false result for the chosen date. Typing
        // PROCEDI sets controlIfChangeDate; any other answer leaves it false and the save
        // continues.
        if (flag_modifica) {
            boolean trap = this.check_idSian.isSelected();
            boolean dater = FXMLDocumentController.util.checkIFSameDate(this.idRowSelected, data_operazione);

            if (trap == false && dater == false) {
                TextInputDialog dialogim;
                Optional<String> resultim;

                dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                resultim = dialogim.showAndWait();
                if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
                    controlIfChangeDate = true;
                }
            }

        }
  
        // The messages are joined with CRLF into one alert, and the save stops before any external
        // call.
        if (campi_vuoti[0] != null) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }
            }
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
            return;
        } else {
           
            String ret = "";
            String resulT="";
            // docsMX starts empty on each save, so the deletions below touch only documents
            // created in this call.
            docsMX=new ArrayList();
            List<String> prodotto=new ArrayList<>();
            List<Double> qta =new ArrayList<>();
             List<String> lotto=new ArrayList<>();
              List<Double> lotto_qta =new ArrayList<>();
                
                // Asks the server for a status; any reply other than STARTED ends the save with an
                // error before any document is created.
                String shakeron=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER"+"#@"+"STATUS");
                if (shakeron.equals("STARTED")) {
                    
            
                    prodotto.clear();
                    qta.clear();

                    lotto.clear();
                    lotto_qta.clear();
                  
                    // Builds one discharge document from the rows whose product the article check
                    // reports as linked, that is, with a reply above 0. Rows with other replies
                    // are left out of the document but are still saved by insert_update.
                    for (ColumnTablePoolCompleta liss : lista_1) {
                    String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(liss.getColumn_prodotto());
                    String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    Double massa = FXMLDocumentController.ricerca.getMassaFromProdottoReturn(liss.getColumn_prodotto());

                        resulT = FXMLDocumentController.sk1Comm.checkArtMexal(liss.getColumn_prodotto());
                        if (resulT.contains("#ERR:")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                            return;
                        }
                        // A reply that is not an integer throws NumberFormatException, which
                        // btnSalvaMovimento logs.
                        int collegato = Integer.parseInt(resulT);
                        if (collegato > 0) {

                            String h="";
                            // Litre-based products send the row's litres and other products its
                            // kilograms; the lot fields stay empty and 0.
                            if((massa>0d && um.toLowerCase().equals("kg"))|| um.toLowerCase().equals("l")){
                                  //carico in litri
                                prodotto.add(liss.getColumn_prodotto());
                                qta.add(liss.getColumn_qtaL());
                                lotto.add("");
                                lotto_qta.add(0d);
                                
                            }
                            else{
                                //carico in kg
                                  prodotto.add(liss.getColumn_prodotto());
                                  qta.add(liss.getColumn_qtaKg());
                                  lotto.add("");
                                  lotto_qta.add(0d);
                           
                            }
                            
                            
                        }
                  }
                  // With no linked rows there is no discharge document. On an #ERR reply, docsMX
                  // is still empty here, so the loop deletes nothing and only the message is
                  // shown.
                  if(prodotto.size()>0) {
                      ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione,qta,prodotto,"SL","SCA","SUPE",lotto,lotto_qta,this.idRowSelected);
                      if (ret.contains("#ERR")) {
                          // cancello doc
                            for (int i = 0; i < docsMX.size(); i++) {
                                // Each reference is pipe-separated. Part 0 is the sigla; parts 1
                                // and 2 are the series and number, written as decimals and floored
                                // to int (3.0 becomes 3); part 3 is an eight-character date, cut
                                // at 4 and 6 into year-month-day with dashes.
                                String si[] = new String[1];
                                int se[] = new int[1];
                                int nu[] = new int[1];
                                String da[] = new String[1];
                                String cl[] = new String[1];
                                String[] parti = docsMX.get(i).split("\\|");
                                si[0] = parti[0];
                                se[0] = (int) Math.floor(Double.parseDouble(parti[1]));
                                nu[0] = (int) Math.floor(Double.parseDouble(parti[2]));
                                String anno = parti[3].substring(0, 4);
                                String mese = parti[3].substring(4, 6);
                                String gg = parti[3].substring(6, 8);
                                da[0] = anno + "-" + mese + "-" + gg;
                                cl[0] = "";

                                FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                            }
                          
                          // Errors containing Documento get an extra line asking the user to close
                          // the document left open and confirm the operation again.
                          if(ret.contains("Documento")) {
                               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                          }
                          else FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                          return;
                      } else {
                          // The reference is kept for the links that insert_update writes and for
                          // any later deletion.
                          docsMX.add(ret);
                      }
                  }
                 //carico
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                // The load document follows the same rules for the single load product, using the
                // lista_2 totals.
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                Double massa = FXMLDocumentController.ricerca.getMassaFromProdottoReturn(prodotto2);

                  
                // A failed check here deletes the discharge document already created before
                // returning.
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                    if (resulT.contains("#ERR:")) {
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] h = docsMX.get(i).split("\\|");
                            FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                                    new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                        }
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                        return;
                    }
                    int collegato = Integer.parseInt(resulT);
                    if (collegato > 0) {
                        String h="";
                        if((massa>0d && um.toLowerCase().equals("kg"))|| um.toLowerCase().equals("l")){
                                 //carico in litri
                                 prodotto.add(prodotto2);
                                 qta.add(qtaL2);
                                 lotto.add("");
                                 lotto_qta.add(0d);

                        }
                        else{
                            //carico in kg
                            prodotto.add(prodotto2);
                            qta.add(qtaKg2);
                            lotto.add("");
                            lotto_qta.add(0d);
                        }
                   }
                // A failed load document deletes every document in docsMX, which at this point can
                // only be the discharge one.
                if (prodotto.size() > 0) {
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione,qta,prodotto,"CL","CAR","SUPE",lotto,lotto_qta,this.idRowSelected);
                if (ret.contains("#ERR")) {
                    // cancello doc
                    for (int i = 0; i < docsMX.size(); i++) {
                        String si[] = new String[1];
                        int se[] = new int[1];
                        int nu[] = new int[1];
                        String da[] = new String[1];
                        String cl[] = new String[1];
                        String[] parti = docsMX.get(i).split("\\|");
                        si[0] = parti[0];
                        se[0] = (int) Math.floor(Double.parseDouble(parti[1]));
                        nu[0] = (int) Math.floor(Double.parseDouble(parti[2]));
                        String anno = parti[3].substring(0, 4);
                        String mese = parti[3].substring(4, 6);
                        String gg = parti[3].substring(6, 8);
                        da[0] = anno + "-" + mese + "-" + gg;
                        cl[0] = "";
                        FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                    }
                    if(ret.contains("Documento")) {
                          FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                    }
                    else FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                       
                       
                    return;
                } else {
                    docsMX.add(ret);
                  }
                  }}
               else{
                   FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
                   return;
                    
                }
                
                // If insert_update reports failure, both documents are deleted, so no external
                // document is left without its operation; on success, insert_update has already
                // reset the form.
                if (!insert_update(data_operazione, prodotto2, qtaKg1, qtaL1, qtaKg2, qtaL2, note)) {
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] h = docsMX.get(i).split("\\|");
                        FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                                new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                    }
                }
                
        }
  }
 

  /**
   * Returns the form to a blank new operation: clears the notes, the product fields and both row
   * lists, sets the date to today, flag_modifica to false and idRowSelected to 0. It leaves the
   * invio_sian controls alone; clearCampi handles those.
   */
  public void resetta() {
    this.note.setText("");
    this.editText_prodotto2.setText("");
    this.editText_prodottodescrizione2.setText("");
    this.flag_modifica = false;
    this.dtp_data.setValue(LocalDate.now());

        this.lista_1.clear();
        this.lista_2.clear();
        
        // After initialize, the table items are lista_1 and lista_2 themselves, so these clears
        // find them already empty.
        this.table_vasca1.getItems().clear();
        this.table_vasca2.getItems().clear();
        
        this.table_vasca1.refresh();
        this.table_vasca2.refresh();
        idRowSelected = 0;
        this.note.setText("");
        
  }
  
  /**
   * Loads operation rowID into the form. A first query sets the invio_sian controls, and a second
   * joins the operation with its movements and product data. Each discharge movement (type S,
   * state B) becomes lista_1 rows, and the load movement (type C, state F) fills the product
   * fields and lista_2. A server or JSON error shows an alert and returns, possibly leaving the
   * form partly filled.
   */
  public void modifica(int rowID)
            throws IOException, JSONException, FileNotFoundException, URISyntaxException 
  {

    HashMap lis = FXMLDocumentController.util.getParameters();

    String colleg = lis.get("MEXAL_COLLEGAMENTO").toString();
    String colleg_prodotti = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
    String produzioneS = lis.get("MEXAL_PRODUZIONE").toString();
    // A local copy read fresh from the parameters; it chooses the stock query for each vessel
    // below.
    boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
    // reset
    this.resetta();
    // Restored right after resetta, which zeroes it; the queries below use it.
    this.idRowSelected=rowID;
    // apro e leggo operazione
    int id_mov = 0;
    List<String> tipoSQL = new ArrayList<>();
    List<String> strSQL = new ArrayList<>();
    List<Integer> lenghtBidimensionalArray = new ArrayList<>();
    List<Boolean> lastID = new ArrayList<>();
    String str = "";
    String data_select = "";
    String[][] tipo_ins = null;
    String[][] valore = null;
    String ente_cert_vecchio = "";
    String ente_cert = "";
    lastID.add(false);
    String data_ido_vecchio = "";
    int id_sian = 0;
    String data_sian = "";
    lastID.add(false);
    
    tipoSQL.add("select");
    // The query turns a zero date into null, so only a real date counts as sent.
    strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + this.idRowSelected + "");
    str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);
    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
    if (!data_select.contains("#ERR:")) {
      JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
      for (int i = 0; i < arrayJson.length(); i++) {
        JSONObject rec = arrayJson.getJSONObject(i);
        id_sian = rec.getInt("invio_sian_id");
        data_sian = rec.getString("invio_sian_data");
      }
      // The controls become visible only for an id above 0. The box is ticked only when the date
      // is non-empty, not 0000-00-00, and not the text null.
      if (id_sian > 0) {
        this.label_Sian.setVisible(true);
        this.check_idSian.setVisible(true);
        this.check_idSian.setText(id_sian + "");
        if (!data_sian.equals("")) {
          if (!data_sian.equals("0000-00-00")) {
            if (data_sian.equals("null"))this.check_idSian.setSelected(false);
            else this.check_idSian.setSelected(true);
          }
          else this.check_idSian.setSelected(false);
        } 
        else this.check_idSian.setSelected(false);
      } 
      else {
        this.check_idSian.setSelected(false);
        this.check_idSian.setText("0");
        this.label_Sian.setVisible(false);
        this.check_idSian.setVisible(false);
      }
      
      tipoSQL = new ArrayList<>();
      strSQL = new ArrayList<>();
      lenghtBidimensionalArray = new ArrayList<>();
      lastID = new ArrayList<>();
    
      lastID.add(false);
      tipoSQL.add("select");
      // Returns one row per movement of the operation; the WHERE on the product table limits it to
      // the current GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, GLOBAL_ICQRF and GLOBAL_CODCOMM values.
      strSQL.add("SELECT b.altre_varieta,IFNULL(b.montegradi,0) "
              + "AS montegradi,IFNULL(b.grado_acidita,0) AS grado_acidita,"
              + "u.descrizione AS descr_cod_esonero_deroga,"
              + "a.invio_sian_operazione,k.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,"
              + "a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,"
              + "z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,"
              + "z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,"
              + "b.data_ido,b.ente_cert,b.num_prot_ido,"
              + "b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume "
              + "FROM c_operazioni AS a "
              + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
              + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "
              + "LEFT JOIN sian_t_tenore_zuccheri AS k ON k.CODICE=b.tenore_zucchero "
              + "LEFT JOIN sian_t_causale_obbligo_deroga AS u ON a.cod_esonero_deroga=u.codice WHERE a.id="+ this.idRowSelected+" "
              + "AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
              + "AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");  
      str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);
      
      data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
      if (!data_select.contains("#ERR:")) {
        
        arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
        String tipo_mov = "";
        String cod_stato_fisico = "";
        String num_prot = "";
        id_mov=0;
        String prodotto = "";
        String tipovino_car = "";
        String prod_stato = "";
        String descrizione = "";
        String percigp = "";
        String titolo_alcol_tot = "";
        String titolo_alcol_pot = "";
        String titolo_alcol_eff = "";
        String data_ido = "";
        String note = "";
        String prodottoMexal = "";
        double qta_mov = 0d;
        double litri = 0d;
        int invio_sian_operazione = 0;
        String prodottoS = ""; 
        String esonero_deroga="";
        String descr_esonero_deroga="";
        String tenore_zucchero="";
        String descr_tenore_zucchero="";
        String prodottodescr="";
        String data_documento_giust="";
        String num_doc_giust="";
        String altre_varieta="";
        String cod_prod_mx="";
        boolean relbool=false;
        List<String> strSQL2;
        List<String> tipoSQL2;
        List<Boolean> lastID2;
        String strJson2="";
        String atto_cert="";
        String data_oper="";
        double massa=0d;
        JSONArray arrayo;
        int ls=0;
        double grado_acidita=0d;
        double montegradi=0d;
        
        // Per-movement values such as the alcohol titles and acidity come from the current record;
        // the note and date keep the values of the last record.
        for (int i = 0; i < arrayJson.length(); i++) {
          try {
            JSONObject rec = arrayJson.getJSONObject(i);
            tipo_mov = rec.getString("tipo_mov");
           
            prod_stato = rec.getString("prod_stato");
            descrizione = rec.getString("descrizione");
            cod_prod_mx=rec.getString("cod_prod_mx");
            descr_tenore_zucchero=rec.getString("descr_tenore_zucchero").replace("null", "");
            percigp=rec.getString("perc_igp");
            qta_mov = rec.getDouble("qta");
            litri = rec.getDouble("litri");
            invio_sian_operazione = rec.getInt("invio_sian_operazione");
            montegradi=rec.getDouble("montegradi");
            grado_acidita=rec.getDouble("grado_acidita");
            titolo_alcol_pot=rec.getString("titolo_alcol_pot");
            titolo_alcol_tot=rec.getString("titolo_alcol_tot");
            titolo_alcol_eff=rec.getString("titolo_alcol_eff");
            id_mov = rec.getInt("id");
            atto_cert=rec.getString("sian_atto_certificato");
            num_prot = rec.getString("num_prot_ido");
            ente_cert=rec.getString("ente_cert");
            data_ido = rec.getString("data_ido").replace("null", "");
            data_oper=rec.getString("data_oper");
            percigp=rec.getString("perc_igp");
            prodotto = rec.getString("cod_tipo_vino");
            prodottodescr=rec.getString("descrizione");
            altre_varieta=rec.getString("altre_varieta");
            // Only products in kg turn litres into kg through the density, as the entry handlers do.
            massa = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
            tenore_zucchero=rec.getString("tenore_zucchero").replace("null", "");
            esonero_deroga=rec.getString("cod_esonero_deroga");
            descr_esonero_deroga=rec.getString("descr_cod_esonero_deroga");
            data_documento_giust=rec.getString("data_doc_giustificativo").replace("null", "");
            num_doc_giust=rec.getString("numero_doc_giustificativo").replace("null", "");
            note=rec.getString("note").replace("null", "");

            
            // Discharge movements are stored with negative quantities, so qta_mov is made positive
            // before use.
            if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                // vin sfuso non imbottigliato zona 1 scarico
                qta_mov = qta_mov * -1d;
                tipoSQL2 = new ArrayList<>();
                strSQL2 = new ArrayList<>();
                lastID2 = new ArrayList<>();
                lastID2.add(false);
                // Reads the vessel rows linked to this movement; an empty result sends the code to
                // the fallback row without a vessel below.
                strSQL2.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,"
                              + "b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "
                              + "FROM gen_vasi_vinari_ana AS a "
                              + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                              + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                tipoSQL2.add("select");
                strJson2 = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL2, strSQL2, null, null, lastID2,null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson2);
                if (!data_select.contains("#ERR:")) {
                    double qta=0d;
                    int id=0;
                    JSONArray array = null;
                    arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    if (arrayo.length() > 0) {
                      for (int k = 0; k < arrayo.length(); k++) {
                        try {
                          JSONObject recr = arrayo.getJSONObject(k);
                          // Vessel quantities are also stored negative for discharges, so -150
                          // becomes 150.
                          qta = recr.getDouble("qta_mov")*-1d;
                          id =recr.getInt("id");
                          // With vessel management on, a group vessel is matched by product,
                          // num_prot_ido, ente_cert, data_ido and id, and a non-group vessel by id
                          // alone. Quotes in the values are doubled before concatenation.
                          if(GESTIONE_VASCHE)array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+prodotto.replace("'", "''")+"' AND num_prot_ido='"+num_prot.replace("'", "''")+"' AND ente_cert='"+ente_cert.replace("'", "''")+"' AND data_ido='"+data_ido.replace("'", "''")+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0')  GROUP BY id ");
                          else array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                          double capacita=recr.getDouble("capacita");
                          double giacenza_back=0d;
                          double residuo_back=0d;
                          // The stock and residue come from the last record, rounded to 3 and 2
                          // decimals.
                          for(int j=0;j<array.length();j++) {
                              JSONObject recd = array.getJSONObject(j);
                              int ida=recd.getInt("id");
                              giacenza_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                              residuo_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),2);
                          }
                          relbool=false;
                          // The row's invio box is ticked when flg_invio_sian is 1.
                          if(recr.getInt("flg_invio_sian")==1)relbool=true;

                          double kg=0d;
                          // The kilograms are recomputed from the litres: 150 L with density 1.2
                          // gives 180 kg, while a density of 0, or of 99 and above, keeps 150.
                          // KG_ROUNDUP then applies as it does on entry.
                          if(massa>0d && massa<99d) kg=FXMLDocumentController.util.MyMathRound(qta*massa,3);
                          else kg=qta;
                          double qtaLitri=qta;
                          boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                          if(KG_ROUNDUP)kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                          lista_1.add(new ColumnTablePoolCompleta(id,prodotto, prodottodescr, recr.getString("codice_vaso"),
                                   recr.getString("descr_vaso"), giacenza_back, residuo_back, percigp, titolo_alcol_tot, 
                                   titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(qtaLitri,3), 
                                   FXMLDocumentController.util.MyMathRound(kg,3), relbool, "", "", null, null, cod_prod_mx, "", 
                                   "", 0d, "", "", "", "", grado_acidita+"",montegradi+"","","",altre_varieta,capacita));
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                      }
                    }
                    else{
                      // non usa gestione vasche
                        JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                        double giacenza_back=0d;
                        for (int j = 0; j < ar.length(); j++) {
                          JSONObject obj = ar.getJSONObject(j);
                          giacenza_back = obj.getDouble("litri");
                          giacenza_back=FXMLDocumentController.util.MyMathRound(giacenza_back,3);
                        }
                        // Fallback row without a vessel: the id is the movement id, the litres
                        // come from the movement's litri made positive, and the kilograms from the
                        // already positive qta_mov.
                        lista_1.add(new ColumnTablePoolCompleta(id_mov,prodotto, prodottodescr, "","", giacenza_back, 0d, percigp, titolo_alcol_tot, 
                                                                        titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri*-1d,3), 
                                                                        FXMLDocumentController.util.MyMathRound(qta_mov,3), false, "", "", null, null, cod_prod_mx, "", 
                                                                        "", 0d, "", "", "", "", String.valueOf(grado_acidita),String.valueOf(montegradi),"","", "",0d));
                    }
                  }    
            }
            else if (tipo_mov.equals("C") && prod_stato.equals("F")) {
                // prodotto finito carico zona2
                editText_prodotto2.setText(prodotto);
                // For the load movement, the code and description go into the product fields. Its
                // vessel rows are read with the same query as above, but their quantities stay
                // positive.
                editText_prodottodescrizione2.setText(descrizione);
                
                tipoSQL2=new ArrayList<String>();
                strSQL2=new ArrayList<String>();
                lastID2=new ArrayList<Boolean>();
                lastID2.add(false);
                strSQL2.add("SELECT IFNULL(b.flg_invio_sian,0) "
                                    + "AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,"
                                    + "b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "
                                    + "FROM gen_vasi_vinari_ana AS a "
                                    + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                tipoSQL2.add("select");
                strJson2=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL2, strSQL2,null,null, lastID2,null);
                 data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson2);
                 if (!data_select.contains("#ERR:")) {
                      
                      double qta=0d;
                      int id=0;
                      JSONArray array=null;
                      arrayo= FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                      if(arrayo.length()>0) {
                            for(int k=0;k<arrayo.length();k++) {
                                try {
                                    JSONObject recr = arrayo.getJSONObject(k);
                                    qta=recr.getDouble("qta_mov");
                                    id=recr.getInt("id");
                                    // On the load side, a group vessel is matched by product and
                                    // id only.
                                    if(GESTIONE_VASCHE)array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+prodotto.replace("'", "''")+"' AND id="+id+" AND flg_gruppo='1' ) OR (id="+id+" AND flg_gruppo='0' )   GROUP BY id ");
                                     else array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                     double capacita=recr.getDouble("capacita");
                                     double giacenza_back=0d;
                                      double residuo_back=0d;
                                      for(int j=0;j<array.length();j++) {
                                          JSONObject recd = array.getJSONObject(j);
                                          giacenza_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                          residuo_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),2);
                                      }
                                      relbool=false;
                                      if(recr.getInt("flg_invio_sian")==1)relbool=true;
                                     double kg=0d;
                                     if(massa>0d && massa<99d) kg=FXMLDocumentController.util.MyMathRound(qta*massa,3);
                                     else kg=qta;
                                     double qtaLitri=qta;
                                     boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                     if(KG_ROUNDUP)kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                    lista_2.add(new ColumnTablePoolCompleta(id,prodotto, prodottodescr,
                                          recr.getString("codice_vaso"),recr.getString("descr_vaso"), giacenza_back, 
                                          residuo_back, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, 
                                          null, FXMLDocumentController.util.MyMathRound(qtaLitri,3), FXMLDocumentController.util.MyMathRound(kg,3), relbool, "", "", 
                                          null, null, cod_prod_mx,"", "", 0d, "", "", "","",
                                          String.valueOf(grado_acidita),
                                          String.valueOf(montegradi),"","", "",capacita));

                                } catch (JSONException ex) {
                                  FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                  return;
                                }  
                                
                            }
                      }
                      else{
                         // non usa gestione vasche
                        JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                        double giacenza_back=0d;
                        for (int j = 0; j < ar.length(); j++) {
                          JSONObject obj = ar.getJSONObject(j);
                          giacenza_back = obj.getDouble("litri");
                          giacenza_back=FXMLDocumentController.util.MyMathRound(giacenza_back,3);
                        }
                        // The fallback load row uses the stored litri and qta directly, since load
                        // quantities are stored positive.
                        lista_2.add(new ColumnTablePoolCompleta(id_mov,prodotto, prodottodescr, "","", giacenza_back, 0d, percigp, titolo_alcol_tot, 
                                                                        titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri,3), 
                                                                        FXMLDocumentController.util.MyMathRound(qta_mov,3), false, "", "", null, null, cod_prod_mx, "", 
                                                                        "", 0d, "", "", "", "", String.valueOf(grado_acidita),String.valueOf(montegradi),"","", "",0d));
                      }
                }
            }
          }
          catch (JSONException ex) {
              FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
              return;
          } 
        }
        this.table_vasca1.refresh();
        this.table_vasca2.refresh();
        this.note.setText(note);
        // LocalDate.parse expects year-month-day text; data_oper holds the last record's value.
        this.dtp_data.setValue(LocalDate.parse(data_oper));
        // Set last, so an error return above leaves the form in new-operation mode.
        this.flag_modifica = true;
      } else {FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);}
    } else {FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);}

  }
  
  /**
   * Writes the whole operation as one batch request. It first counts the statements to size the
   * parallel tipo_ins and valore arrays. It then appends, in order: the DELETE of the old
   * operation when editing, the operation insert, one movement per discharge row with its vessel
   * row, the load movement with its vessel rows, one link per document in docsMX, and the
   * invio_sian update. It returns true only when the server reply has no #ERR:.
   */
  public boolean insert_update(String data_operazione, String prodotto2, double qtaKg1, double qtaL1, double qtaKg2, double qtaL2,
            String note)
            throws IOException, JSONException, FileNotFoundException, URISyntaxException {

        int iterator = 0;
        boolean rt=false;
        HashMap lis =FXMLDocumentController.util.getParameters();
        
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;

        int size1 = this.table_vasca1.getItems().size();
        int size2 = this.table_vasca2.getItems().size();
        

        // Two fixed statements (the operation insert and SET @id_oper), or three when editing adds
        // the DELETE.
        int mo=2;
        if(flag_modifica)mo=3;
        int idsi=0;
        // Adds one statement, the invio_sian update, when the checkbox text holds an id above 0.
        if(Integer.parseInt(check_idSian.getText())>0)idsi=1;

        int mas2=0;
        String stato_fisico="";
        String categoria= FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
        String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        double massa=0d;
        double volume_nominale=0d;
       
        for (int j=0;j<ar.length();j++)
          {
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico=obj.getString("sian_cod_stato_fisico");
            massa=obj.getDouble("sian_massa_volumica");
            volume_nominale=obj.getDouble("sian_volume_nominale");
          }
          // Load side: the movement insert and SET @id_mov, plus one vessel row per lista_2 row
          // when the product is litre-based.
          if((massa>0d && um.toLowerCase().equals("kg"))|| um.toLowerCase().equals("l")){
            mas2=mas2+(2+size2);
          }
          else{
            mas2=mas2+2;
          }
         
        int mas=0;
        for (int i = 0; i < size1; i++) {
            stato_fisico="";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(lista_1.get(i).getColumn_prodotto());
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_1.get(i).getColumn_prodotto());
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa=0d;
            volume_nominale=0d;
            for (int j=0;j<ar.length();j++)
            {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico=obj.getString("sian_cod_stato_fisico");
                massa=obj.getDouble("sian_massa_volumica");
                volume_nominale=obj.getDouble("sian_volume_nominale");
            }
            
            // Discharge side, per row: the movement insert and SET @id_mov, plus a vessel row when
            // the product is litre-based.
            if((massa>0d && um.toLowerCase().equals("kg"))|| um.toLowerCase().equals("l")){
              mas=mas+3;
            }
            else{
              mas=mas+2;
            }
        }

        // Example: a new operation with two litre-based discharge rows, a litre-based load into
        // two vessels, one document and no invio_sian id gives 4 + 2 + 1 + 0 + 6 = 13. Any
        // statement added below must also be counted here, or the arrays fall out of step with
        // strSQL.
        int towt = mas2 + mo + docsMX.size() + idsi + mas;
        
        tipo_ins = new String[towt][35];
        valore = new String[towt][35];
        // The old operation row is deleted first, in the same batch. Each plain statement gets a
        // one-cell placeholder row and a length of 0, so that every index stays aligned across the
        // lists and arrays.
        if(flag_modifica) {
            strSQL.add("DELETE FROM c_operazioni WHERE id="+this.idRowSelected);
            tipoSQL.add("delete");
            lastID.add(false);

            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            lenghtBidimensionalArray.add(0);
            iterator++;
        }

        // sqlUtil builds the insert into its own lists, whose contents are copied into the batch
        // right after each sqlUtil call.
        FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,FXMLDocumentController.GLOBAL_ICQRF,"SU", data_operazione, "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, "", note,"1","","","","0");
        
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;

        lastID.add(false);
        tipoSQL.add("insert");
        // Stores the new operation id in the session variable @id_oper, which every later
        // movement, link and update refers to; it must directly follow the operation insert.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;
        String cod_prod_mx = "";
        String res = "";
        for (int i = 0; i < size1; i++) {
            String prodotto1=lista_1.get(i).getColumn_prodotto();
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            if(!res.equals("#ERR"))cod_prod_mx=res.replace("null", "");
            stato_fisico="";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa=0d;
            volume_nominale=0d;
            for (int j=0;j<ar.length();j++)
            {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico=obj.getString("sian_cod_stato_fisico");
                massa=obj.getDouble("sian_massa_volumica");
                volume_nominale=obj.getDouble("sian_volume_nominale");
            }
            // Discharge movement with type S, state B, and the kilograms and litres negated; the
            // text fields come from the row.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", lista_1.get(i).getColumn_prodotto(), "", "", "", "0", -1*lista_1.get(i).getColumn_qtaKg() + "", -1*lista_1.get(i).getColumn_qtaL() + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", lista_1.get(i).getColumn_percigp(), lista_1.get(i).getColumn_titoloalcoltot(), lista_1.get(i).getColumn_titoloalcolpot(), lista_1.get(i).getColumn_titoloalcoleff(), "",lista_1.get(i).getColumn_gradoacidita(),lista_1.get(i).getColumn_montegradi(),"","",lista_1.get(i).getColumn_altrevarieta());
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            
            lastID.add(false);
            tipoSQL.add("insert");
            // Stores this movement's id in @id_mov for the vessel row that follows.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
              
            
            // insert uve

            if((massa>0d && um.toLowerCase().equals("kg"))|| um.toLowerCase().equals("l")){
              
                // Only litre-based products get a vessel row. Its quantity is the row's litres
                // negated, and flg_invio follows the row's invio box.
                int flg_invio = 0;
                if (lista_1.get(i).getColumn_invio()) {
                    flg_invio = 1;
                }

                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_mov", lista_1.get(i).getColumn_id()+"", "0","SU",prodotto1,-1*lista_1.get(i).getColumn_qtaL()+"",FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio+"");

                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
                
            }
        }
        res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
        if(!res.equals("#ERR"))cod_prod_mx=res.replace("null", "");
        stato_fisico="";
        categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
        um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
        ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        massa=0d;
        volume_nominale=0d;
        for (int j=0;j<ar.length();j++)
        {
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico=obj.getString("sian_cod_stato_fisico");
            massa=obj.getDouble("sian_massa_volumica");
            volume_nominale=obj.getDouble("sian_volume_nominale");
        }

        // Load movement with type C, state F and the positive totals from salva.
        FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto2, "", "", "", "0", qtaKg2 + "", qtaL2 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "", "", "", "", "","","","","","");
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;

        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;
        
        // insert
        if((massa>0d && um.toLowerCase().equals("kg"))|| um.toLowerCase().equals("l")){
       
            // One positive vessel row per lista_2 row, each pointing at the load movement through
            // @id_mov.
            for (int i = 0; i < size2; i++) {
                int flg_invio = 0;
                if (lista_2.get(i).getColumn_invio()) {
                    flg_invio = 1;
                }

                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", lista_2.get(i).getColumn_id() + "", "0", "SU", prodotto2, lista_2.get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");

                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }
        }
        // insert id mexal
        String parti[]=new String[1];
        String sigla="";
        int serie=0;
        int numero=0;
        int causale=0;
        int magazzino=0;
        String anno="";
        String mese="";
        String gg="";
        String data="";
        String tipo_mov="";
        // Parses each reference: parts 0 to 3 as in salva, part 4 the movement type, and parts 5
        // and 6 the causale and magazzino floored to int. A reference with fewer than seven parts
        // throws.
        for (int i = 0; i < docsMX.size(); i++) {
            parti = docsMX.get(i).trim().split("\\|");
            sigla=parti[0];
            serie=(int) Math.floor(Double.parseDouble(parti[1]));
            numero=(int) Math.floor(Double.parseDouble(parti[2]));
            causale=(int) Math.floor(Double.parseDouble(parti[5]));
            magazzino=(int) Math.floor(Double.parseDouble(parti[6]));
            anno=parti[3].substring(0, 4);
            mese=parti[3].substring(4,6);
            gg=parti[3].substring(6, 8);
            data=anno+"-"+mese+"-"+gg;
            tipo_mov=parti[4];
            FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "@id_oper", sigla, serie+"", numero+"", data, causale+"", magazzino+"", "","","","","","","","","","","","","",tipo_mov,FXMLDocumentController.GLOBAL_CODCOMM);
             strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
        }
        
         // When the checkbox text holds an id, the new operation row gets that id back with
         // today's date. The exception is an unselected box together with a PROCEDI confirmation
         // in salva: then the id becomes 0 and the date 0000-00-00.
         if (Integer.parseInt(this.check_idSian.getText().trim()) > 0) {
            lastID.add(false);
            tipoSQL.add("update");
            boolean er=this.check_idSian.isSelected();
            String hj="UPDATE c_operazioni SET invio_sian_id=";
            if(er) {
                hj=hj+Integer.parseInt(this.check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
            }
            else if(!er && controlIfChangeDate==false) {
                hj=hj+Integer.parseInt(this.check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
            }
            else if(!er && controlIfChangeDate) {
                 hj=hj+"0,invio_sian_data='0000-00-00' ";
            }
            hj=hj+"WHERE id=@id_oper"; 
                 
            strSQL.add(hj);
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
        }

        // The whole batch goes out in one dbInteraction request; only a reply without #ERR: counts
        // as success.
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        // On success, the form is reset for a new operation and the list is reloaded.
        if (!data_select.contains("#ERR:")) {
            this.resetta();
            this.editText_prodotto2.setEditable(true);
          this.clearCampi();
          this.flag_modifica = false;
          this.refreshLista();
          rt=true;
          FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
        } 
        else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        return rt;
    }
  
  /**
   * Deletes operation id_delete after the user types PROCEDI; any other answer does nothing. It
   * first deletes the linked external documents, then reads the operation's invio_sian_id, code
   * and date. Finally it sends a batch that deletes the operation and, when that id is above 0,
   * inserts a bare operation row that keeps it.
   */
  public boolean elimina(int id_delete)
    throws IOException, JSONException, FileNotFoundException, URISyntaxException 
  {
    int id_sian_deri = 0;
    String cod_oper_de = "";
    List<String> tipoSQL = new ArrayList<>();
    List<String> strSQL = new ArrayList<>();
    List<Integer> lenghtBidimensionalArray = new ArrayList<>();
    List<Boolean> lastID = new ArrayList<>();
    String str = "";
    String data_select = "";
    String[][] tipo_ins = null;
    String[][] valore = null;
    String data_oper = "";
    String strJson = "";

    TextInputDialog dialogim;
    Optional<String> resultim;

    dialogim = new TextInputDialog("");
    dialogim.setTitle("SICUREZZA");
    dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
    dialogim.setContentText("Password (PROCEDI):");
    resultim = dialogim.showAndWait();
    if (resultim.isPresent() && resultim.get().trim().equals("PROCEDI")) {

      List<String> strSQL2 = new ArrayList<>();
      List<String> tipoSQL2 = new ArrayList<>();
      strSQL2 = new ArrayList<>();
      strSQL = new ArrayList<>();
      tipoSQL = new ArrayList<>();
      lastID = new ArrayList<>();
      // ELIMINO DOCUMENTO MEXAL

      strSQL = new ArrayList<>();
      tipoSQL = new ArrayList<>();
      lastID = new ArrayList<>();

      lastID.add(false);
      // Reads every document linked to the operation; an empty array skips the delete call.
      strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper=" + id_delete);
      tipoSQL.add("select");
      strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID,null);
      data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
      if (!data_select.contains("#ERR:")) {
        if (!data_select.equals("[]")) {
          JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
          String[] mx_sigla = null;
          String[] mx_data = null;
          int[] mx_ser = null;
          int[] mx_num = null;
          int[] mx_mag = null;
          String[] mx_cod_cli = null;

          mx_sigla = new String[arrayJson.length()];
          mx_data = new String[arrayJson.length()];
          mx_ser = new int[arrayJson.length()];
          mx_mag = new int[arrayJson.length()];
          mx_num = new int[arrayJson.length()];
          mx_cod_cli = new String[arrayJson.length()];
          for (int i = 0; i < arrayJson.length(); i++) {
            JSONObject rec = arrayJson.getJSONObject(i);
            mx_sigla[i] = rec.getString("mx_doc_sigla");
            // The dashes are removed from each date before the delete call.
            mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
            mx_mag[i] = rec.getInt("mx_doc_magazzino");
            mx_num[i] = rec.getInt("mx_doc_num");
            mx_ser[i] = rec.getInt("mx_doc_ser");
            mx_cod_cli[i] = rec.getString("mx_doc_clifor");
          }

          String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
          // A reply without #OK: that does not contain DOCUMENTO NON TROVATO is shown as a
          // warning, but the deletion still continues.
          if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {

              FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);

          }
        }
      } else {
          FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
          return false;
      }
      strSQL = new ArrayList<>();
      tipoSQL = new ArrayList<>();
      lastID = new ArrayList<>();

      lastID.add(false);
      // The values come from the last record; with no record, the id stays 0 and no replacement
      // row is inserted.
      strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
      tipoSQL.add("select");
      strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);
      data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
      if (!data_select.contains("#ERR:")) {
        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
        for (int i = 0; i < arrayJson.length(); i++) {
          JSONObject rec = arrayJson.getJSONObject(i);
          id_sian_deri = rec.getInt("invio_sian_id");
          cod_oper_de = rec.getString("cod_oper");
          data_oper = rec.getString("data_oper");
        }
      } else {
          FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select); 
          return false;
      }

      int id_mov_ = 0;

      strSQL = new ArrayList<>();
      tipoSQL = new ArrayList<>();
      lastID = new ArrayList<>();
      lastID.add(false);
      strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
      tipoSQL.add("select");
      strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);
      data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
      if (!data_select.contains("#ERR:")) {
        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
        for (int i = 0; i < arrayJson.length(); i++) {
          JSONObject rec = arrayJson.getJSONObject(i);
          id_mov_ = rec.getInt("id");
        }
      } else {
          FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select); 
          return false;
      }

      strSQL = new ArrayList<>();
      tipoSQL = new ArrayList<>();
      lastID = new ArrayList<>();
      lenghtBidimensionalArray = new ArrayList<>();

      int iterator = 0;
      // The arrays hold one row for the DELETE and, when an invio_sian id exists, one row for the
      // replacement insert with its 14 parameters.
      if (id_sian_deri > 0) {
        tipo_ins = new String[2][14];
        valore = new String[2][14];
      } else {
        tipo_ins = new String[1][14];
        valore = new String[1][14];
      }

      lastID.add(false);
      strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_delete);
      tipoSQL.add("delete");
      lenghtBidimensionalArray.add(0);
      tipo_ins[iterator][0] = "";
      valore[iterator][0] = "";
      iterator++;
      // The replacement row keeps the same code, date and identifiers, with empty or zero document
      // fields, tipo_oper C and the old invio_sian_id, so that id stays recorded after the
      // operation is gone. Types and values line up by index: index 3 is a date and index 13 the
      // id as an int.
      if (id_sian_deri > 0) {
        strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,"
                + "mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,"
                + "icqrf,cod_committente,tipo_oper,invio_sian_id) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        tipoSQL.add("insert");
        lenghtBidimensionalArray.add(14);
        lastID.add(false);

        tipo_ins[iterator][0] = "string";
        tipo_ins[iterator][1] = "string";
        tipo_ins[iterator][2] = "string";
        tipo_ins[iterator][3] = "date";
        tipo_ins[iterator][4] = "string";
        tipo_ins[iterator][5] = "int";
        tipo_ins[iterator][6] = "int";
        tipo_ins[iterator][7] = "int";
        tipo_ins[iterator][8] = "string";
        tipo_ins[iterator][9] = "int";
        tipo_ins[iterator][10] = "string";
        tipo_ins[iterator][11] = "string";
        tipo_ins[iterator][12] = "string";
        tipo_ins[iterator][13] = "int";

        valore[iterator][0] = FXMLDocumentController.GLOBAL_AZIENDA;
        valore[iterator][1] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
        valore[iterator][2] = cod_oper_de;
        valore[iterator][3] = data_oper;
        valore[iterator][4] = "";
        valore[iterator][5] = "0";
        valore[iterator][6] = "0";
        valore[iterator][7] = "0";
        valore[iterator][8] = "";
        valore[iterator][9] = "0";
        valore[iterator][10] = FXMLDocumentController.GLOBAL_ICQRF;
        valore[iterator][11] = FXMLDocumentController.GLOBAL_CODCOMM;
        valore[iterator][12] = "C";
        valore[iterator][13] = "" + id_sian_deri;
        iterator++;
      }
      strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
      data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

      if (!data_select.contains("#ERR:")) {

        // On success, the form is reset and the invio_sian controls are hidden; on failure, the
        // server's message is shown.
        this.resetta();
        
        this.check_idSian.setVisible(false);
        this.label_Sian.setVisible(false);
        this.check_idSian.setText("0");
        this.check_idSian.setSelected(false);
        FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
      } else {
        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        return false;
      }
    }
    return false;  
}
  

}
