/*
 * Backs a JavaFX dialog that lists wine loads and lets the operator tick several of them to draw
 * down. setStringSearch fills the table from a JSON array. The selection listener set up in
 * initialize keeps idSelezionati in step with the ticked rows. btnSeleziona turns those rows into
 * parallel arrays, asks the server for each load's remaining balance, and closes the window. The
 * array getters therefore hold data only after btnSeleziona has run with at least one ticked row.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CheckBoxTableCell;
import vin.Class.ColumnTableGridSearchVinoFinito;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class GridSearchCarichiControllerVinoFinito implements Initializable {
 
    ToastFXMessages toast = new ToastFXMessages();
    Utility util;
    String strJsonsearch = "";
    /**
     * Parallel arrays filled by btnSeleziona, one slot per ticked row and in the same order as
     * idSelezionati: id, date, operation code, remaining balance and processing type.
     */
    int [] id;
    String [] dataoper;
    String [] cod_oper;
    /**
     * Sum of the table quantities of the ticked rows, not of their remaining balances; also the
     * divisor in calcolaMassaVolFinale.
     */
    double qta;
    double [] qta_si;
    String datelast="";
    double massa_tot=0.0;
    double qta_carico_kg = 0.0;
    /**
     * Chooses which view and movement code the balance query uses; btnSeleziona overwrites it for
     * each row from the row's processing type, and setFlag can preset it.
     */
    String flag_provenienzabutton="";
    String lavbr="";
    /**
     * These three flags are set by setLavBR, setFlagQtaCaricoKG and setFlagCampoKG, and
     * btnSeleziona resets them to false; within this class they are only written.
     */
    boolean flag_lav_br=false;
    boolean flag_qta_carico_kg=false;
    boolean flag_campo_kg=false;
    String [] tipo_lav;
    
    /**
     * Holds copies of the ticked rows, which are matched back to table rows by column_id rather
     * than by object identity.
     */
    ObservableList<ColumnTableGridSearchVinoFinito> idSelezionati = FXCollections.observableArrayList();//lista delle righe selezionate dall'operatore
        
    /**
     * Backing list of the table; it is created in initialize, so setStringSearch must run after
     * the FXML has loaded.
     */
    ObservableList<ColumnTableGridSearchVinoFinito> lista_gridsearchcarichi=null;
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    @FXML TableView<ColumnTableGridSearchVinoFinito> table_gridsearchvinofinito;
    @FXML TableColumn<ColumnTableGridSearchVinoFinito, Boolean> checked;
    @FXML TableColumn<ColumnTableGridSearchVinoFinito, Integer> column_id;
    @FXML TableColumn<ColumnTableGridSearchVinoFinito, String> column_codoperazione;
    @FXML TableColumn<ColumnTableGridSearchVinoFinito, String> column_dataoper;
    @FXML TableColumn<ColumnTableGridSearchVinoFinito, Double> column_qta;
    @FXML TableColumn<ColumnTableGridSearchVinoFinito, String> column_lavbr;
    @FXML Button btn_select;
    @FXML Button btn_prendisaldo;
    double tot_saldo=0.0;
    double massax = 0.0;
    /**
     * Does nothing when no row is ticked, which leaves any arrays from an earlier call untouched.
     * Otherwise it reallocates every array to the number of ticked rows and fills them in list
     * order, with one server round trip per row.
     */
    @FXML
    public void btnSeleziona() throws JSONException {//permette la selezione di più carichi a scalare
        //costruisce gli array dei carichi a partire dalle righe selezionate in idSelezionati
        if(idSelezionati.size()<=0)return;
        id=new int[idSelezionati.size()];
        dataoper = new String[idSelezionati.size()];
        cod_oper = new String [idSelezionati.size()];
        qta_si = new double[idSelezionati.size()];
        tipo_lav= new String[idSelezionati.size()];
        // Reset so that repeated presses do not accumulate; for example, ticked rows of 100 and
        // 250 give qta 350.
        qta=0.0;
        for (int i=0;i<idSelezionati.size();i++)
        {
            id[i]=idSelezionati.get(i).getColumn_id();
            tipo_lav[i]=idSelezionati.get(i).getColumn_lavbr();
            // Lav.Rosso loads are balanced against SVIN movements from the svinatura view, and
            // Lav.Bianco loads against VF movements from the vino finito view. Any other type
            // leaves the flag as it was, from setFlag or from an earlier row.
            if(tipo_lav[i].equals("Lav.Rosso"))
            {
                flag_provenienzabutton="svinatura";
            }
            else if (tipo_lav[i].equals("Lav.Bianco"))
            {
                flag_provenienzabutton="vino_finito";
            }
            //leggo il disponibile di ogni carico
            List<String> tipo = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Boolean> last_ID = new ArrayList<>();
            // tipo, strSQL and last_ID are parallel one-element lists that makeStringJsonDB turns
            // into a single select request.
            last_ID.add(false);
            tipo.add("select");
            String oper="";
            switch(flag_provenienzabutton)
            {
                case "svinatura":
                    oper="v_oper_svinatura";
                    // The balance is the load quantity minus the summed quantities of the
                    // movements that reference the load with the matching code; IFNULL turns "no
                    // movements" into 0. For example, a load of 1000 with movements of 300 and 200
                    // returns 500.
                    strSQL.add("SELECT qta-IFNULL((SELECT SUM(qta) FROM v_movimenti WHERE id_ref_carico="+id[i]+" AND cod_oper='SVIN' GROUP BY id_ref_carico),0) AS qta FROM "+oper+" WHERE id="+id[i]);
                    break;
                case "vino_finito":
                    oper="v_oper_vino_finito";
                    strSQL.add("SELECT qta-IFNULL((SELECT SUM(qta) FROM v_movimenti WHERE id_ref_carico="+id[i]+" AND cod_oper='VF' GROUP BY id_ref_carico),0) AS qta FROM "+oper+" WHERE id="+id[i]);
                    break;   
            } //compongo la stringa da inviare al server per recuperare il saldo del carico
            // The request goes to the address and port held in FXMLDocumentController, prefixed
            // with dbInteraction#@.
            String str = util.makeStringJsonDB("ON",tipo,strSQL,null,null,last_ID,null);
            String data_select=sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);             
            // A reply containing #ERR: is skipped, as is a record without a numeric qta, so
            // qta_si[i] stays at its default 0.0. If several records come back, the last one wins.
            if(!data_select.contains("#ERR:")){JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int p= 0; p< arrayJson.length(); p++)
                {
                    final JSONObject rec;
                    try {
                        rec = arrayJson.getJSONObject(p);
                        qta_si[i]=rec.getDouble("qta");      
                    } catch (JSONException ex) {
                    }
                }
            }
            dataoper[i]=idSelezionati.get(i).getColumn_dataoper();
            cod_oper[i]=idSelezionati.get(i).getColumn_codoperazione();
            // Adds the quantity shown in the table, not the balance just read, to the total.
            qta+=idSelezionati.get(i).getColumn_qta();
        }
        // The caller's flags are cleared so that the next use of this controller starts without
        // them.
        flag_lav_br=false;
        flag_campo_kg=false;
        flag_qta_carico_kg=false;
        // Closing the dialog window; the results stay in the fields for the getters to read.
        Stage stage = (Stage) table_gridsearchvinofinito.getScene().getWindow();
        stage.close();        
    }
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            util = new Utility();   
            table_gridsearchvinofinito.getSelectionModel().setSelectionMode(
                SelectionMode.MULTIPLE);//selezione multipla in tabella
            lista_gridsearchcarichi = FXCollections.observableArrayList();
            checked.setCellValueFactory(new PropertyValueFactory<ColumnTableGridSearchVinoFinito, Boolean>("checked"));//personalizzazione tabella per gestione selezione multipla
            column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableGridSearchVinoFinito, Integer>("column_id"));
            column_codoperazione.setCellValueFactory(new PropertyValueFactory<ColumnTableGridSearchVinoFinito, String>("column_codoperazione"));
            column_dataoper.setCellValueFactory(new PropertyValueFactory<ColumnTableGridSearchVinoFinito, String>("column_dataoper"));
            column_qta.setCellValueFactory(new PropertyValueFactory<ColumnTableGridSearchVinoFinito, Double>("column_qta"));
            column_lavbr.setCellValueFactory(new PropertyValueFactory<ColumnTableGridSearchVinoFinito, String>("column_lavbr"));
            // Renders the checked column with CheckBoxTableCell so that each row's tick state is
            // visible.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableGridSearchVinoFinito, Boolean>, TableCell<ColumnTableGridSearchVinoFinito, Boolean>>() {//personalizzazione tabella per gestione selezione multipla su singole righe
                @Override
                public TableCell<ColumnTableGridSearchVinoFinito, Boolean> call(TableColumn<ColumnTableGridSearchVinoFinito, Boolean> p) {
                   return new CheckBoxTableCell<ColumnTableGridSearchVinoFinito, Boolean>();//checkbox su singole righe                
                }
            });
            table_gridsearchvinofinito.setItems(lista_gridsearchcarichi);
            // Row selection is used as a toggle. The row is ticked or unticked and the selection
            // is cleared at once, which fires this listener again with null (ignored) and lets a
            // later click on the same row register as a new change.
            table_gridsearchvinofinito.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ColumnTableGridSearchVinoFinito>() {
                @Override
                public void changed(ObservableValue<? extends ColumnTableGridSearchVinoFinito> observable, ColumnTableGridSearchVinoFinito oldValue, ColumnTableGridSearchVinoFinito newValue){//gestione selezione su checkbox
                   if (newValue == null) return;//nessuna riga selezionata: esce dalla gestione dell'evento
                   // A row that is already ticked is unticked when clicked again.
                   if (newValue.getChecked() == true)//riga già spuntata: la rimuove dall'elenco in memoria dei carichi selezionati
                   {
                       int n = 0;//cerca la posizione dell'elemento nella lista in memoria
                       // Matches by column_id because idSelezionati holds copies, not the table
                       // rows themselves.
                       for (int i=0;i<idSelezionati.size();i++)
                       {
                           if(idSelezionati.get(i).getColumn_id() == newValue.getColumn_id())
                           {
                               n = i;
                               break;
                           }
                           else n++;
                       }
                       idSelezionati.remove(n);//rimozione del dato dalla lista
                       newValue.setChecked(false);//aggiorna la visualizzazione dopo la deselezione
                       table_gridsearchvinofinito.getSelectionModel().clearSelection();//rimuove la selezione di riga
                       return;
                   }
                    //gestisco l'inserimento di ogni nuovo elemento nell'elenco dei record selezionati
                    idSelezionati.add(new ColumnTableGridSearchVinoFinito(true,newValue.getColumn_id(),newValue.getColumn_codoperazione(),newValue.getColumn_dataoper(),newValue.getColumn_qta(),newValue.getColumn_lavbr()));                    
                    newValue.setChecked(true);//aggiorna la visualizzazione dopo la selezione
                    table_gridsearchvinofinito.getSelectionModel().clearSelection();//rimuove la selezione di riga
                }
            }); 
        } catch (IOException ex) {
            Logger.getLogger(GridSearchCarichiControllerVinoFinito.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Returns massa_tot divided by the total qta of the ticked rows; with qta at 0, the double
     * division gives NaN or infinity rather than an exception.
     */
    public double calcolaMassaVolFinale()
    {
        return massa_tot/qta;
    }
    public void setFlag(String flag) 
    {      
        flag_provenienzabutton=flag;
    }
    /**
     * Appends one unticked row per JSON record, adding to any rows already present rather than
     * replacing them. A record with a missing or mistyped key is logged and skipped, because the
     * row is added only after every field has been read. The returned string is always empty.
     */
    public String setStringSearch(String search) {
        String ret = "";        
        String dataopera="";
        String codoper="";
        int id_=0;
        double qta_=0.0;
        String lavbr="";
        JSONArray arrayJson = jsonUtil.strJsonToJSONArray(search);
        for (int k= 0; k< arrayJson.length(); k++)
        {
            final JSONObject rec;
            try {
                rec = arrayJson.getJSONObject(k);
                id_=rec.getInt("id");
                dataopera=rec.getString("data_oper").trim();
                codoper=rec.getString("cod_operazione").trim();
                qta_=rec.getDouble("qta");
                lavbr=rec.getString("lavorazione_bianco_rosso");
                lista_gridsearchcarichi.add(new ColumnTableGridSearchVinoFinito(false,id_,codoper,dataopera,qta_,lavbr));
            } catch (JSONException ex) {
                Logger.getLogger(GridSearchCausaliController.class.getName()).log(Level.SEVERE, null, ex);
            }           
        }
        table_gridsearchvinofinito.setItems(lista_gridsearchcarichi);

        return ret;
    }
    /**
     * Null until btnSeleziona has run with at least one ticked row; the other array getters follow
     * the same rule.
     */
    public int[] getArrayID() //ritorna array di ID selezionati
    {
        return id;
    }
    public void setLavBR()
    {
        flag_lav_br=true;
    }
    public void setFlagQtaCaricoKG()
    {
        flag_qta_carico_kg=true;
    }
    public void setFlagCampoKG()
    {
        flag_campo_kg=true;
    }
    public double[] getArrayQTA() //ritorna array dei saldi dei carichi selezionati
    {
        return qta_si;
    }  
    public double getMassa() 
    {
        return massax;
    }  
    public double getTotQTA() 
    {
        return qta;
    }
    /**
     * Date of the first ticked row; it needs btnSeleziona to have filled dataoper.
     */
    public String getDate() 
    {
        return dataoper[0];
    }
    public String[] getArrayDate() 
    {
        return dataoper;
    }
    public double getMassaFinale()
    {
        return calcolaMassaVolFinale();
    }
    public double getTotSaldo()
    {
        return tot_saldo;
    } 
    public String getRBlav()
    {
        return lavbr;
    }  
    public double getQTACaricoKG()
    {
        return qta_carico_kg;
    }  
    public String[] getTipoLav()
    {
        return tipo_lav;
    }
}
