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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompletaImbottigliato;
import vin.Class.ColumnTablePoolSimple;
import vin.Class.IdoneitaImbSfuso;

public class TabDERIController implements Initializable {

    String num_prot_ido = "";
    String qta = "";
    String ente_cert = "";
    String data_ido = "";
    String capacita = "";

    @FXML
    public ComboBox cmbx_idoneita_deri;
    @FXML
    public CheckBox check_idSian_deri;
    @FXML
    public Label label_Sian_deri;

    @FXML
    public TextField editText_prodottoS_deri;
    @FXML
    public TextField editText_prodottoC_deri;
    
    @FXML
    public VBox v_boxlottiC_deri;
    @FXML
    public VBox v_boxvascaC_deri;
    @FXML
    public VBox v_boxlottiS_deri;
    @FXML
    public VBox v_boxvascaS_deri;

    @FXML
    public ComboBox cmbx_tenorezuccheroC_deri;
    @FXML
    public ComboBox cmbx_tenorezuccheroS_deri;

    @FXML
    public TableView<ColumnTablePoolSimple> table_vascaS_deri;
    @FXML
    public TableView<ColumnTablePoolSimple> table_vascaC_deri;
    @FXML
    public TableView<ColumnTablePoolCompletaImbottigliato> table_lottoS_deri;
    @FXML
    public TableView<ColumnTablePoolCompletaImbottigliato> table_lottoC_deri;

    public ObservableList<ColumnTablePoolCompletaImbottigliato> lista_table_lottoS_deri = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompletaImbottigliato> lista_table_lottoC_deri = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolSimple> lista_table_vascaS_deri = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolSimple> lista_table_vascaC_deri = FXCollections.observableArrayList();
    public ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();

    public static ObservableList<IdoneitaImbSfuso> lista_cmbx_idoneita_deri = FXCollections.observableArrayList();

    boolean GESTIONE_VASCHE = false;

    @FXML
    private void btnAggiungiDeriS(ActionEvent event) throws IOException {
        try{
            String codiceScaricoProdotto = editText_prodottoS_deri.getText();
            double massa = 0;
            if (codiceScaricoProdotto.equals("")) {                
                return;
            }

            String sian_cod_stato_fisico = "";
            String atto_cert = "";
            
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<String[]> listaGRP = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String str = "";
            String data_select = "";
            lastID.add(false);
            tipoSQL.add("select");
            strSQL.add("SELECT  * FROM gen_tipo_vino_ana WHERE codice='" + codiceScaricoProdotto + "' "
                + "AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ
                + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
            str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            } else {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    sian_cod_stato_fisico = rec.getString("sian_cod_stato_fisico");
                    atto_cert = rec.getString("sian_atto_certificato");
                    massa = rec.getDouble("sian_massa_volumica");
                }
            }
            
            String num_prot_ido="";
            String ente_cert="";
            String data_ido="";
            
            if (lista_cmbx_idoneita_deri.size() > 0) {
                IdoneitaImbSfuso d = (IdoneitaImbSfuso) cmbx_idoneita_deri.getSelectionModel().getSelectedItem();
                if (d != null) {
                    num_prot_ido = d.getCodice();
                    ente_cert = d.getEntecert();
                    data_ido = d.getDescrizione();
                }
            }
            
            if (sian_cod_stato_fisico.equals("1") || sian_cod_stato_fisico.equals("")) { //1 == articolo di sfuso
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVascaDeri.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene((Pane) loader.load()));
                SearchVascaDeri controller = loader.<SearchVascaDeri>getController();
                HashMap lis = FXMLDocumentController.util.getParameters();
                boolean GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
                if (GESTIONE_VASCHE) {
                    controller.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + codiceScaricoProdotto + "' AND num_prot_ido='"+ num_prot_ido +"'"
                        + " AND ente_cert='"+ ente_cert +"' AND data_ido='"+ data_ido +"' GROUP BY codice_vaso  ");
                }else{
                   controller.setSearch(" WHERE flg_gruppo=1 OR flg_gruppo=0 GROUP BY codice_vaso ","");    
                }
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codiceS = controller.getCodice();
                String descr = controller.getDescrizione();
                Double residuo  = controller.getResiduo();
                Double capacita  = controller.getCapacita();
                Double giacenza  = controller.getGiacenza();
                int ce = 0;
                if (codiceS.equals("")) {
                    return;
                }
                for (int i = 0; i < lista_table_vascaS_deri.size(); i++) {
                    if ((lista_table_vascaS_deri.get(i).getColumn_codiceVasca()).equals(codiceS)) {
                        ce++;
                    }
                }
                int id = controller.getID();
                double qta_carico = 0;
                double qta_scarico = 0;
                double qta_kg=0;
                if (ce == 0) {
                    if(massa>0 && massa < 99){
                        qta_kg= massa*giacenza;
                    }else{
                        qta_kg= giacenza;
                    }
                    lista_table_vascaS_deri.add(new ColumnTablePoolSimple(id,codiceS,descr,giacenza,residuo,giacenza,qta_kg,false,capacita));
                    table_vascaS_deri.setItems(lista_table_vascaS_deri);
                } else {
                    FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                }                
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVascaDeriLotto.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Lotto");
                stage.setScene(new Scene((Pane) loader.load()));
                SearchVascaDeriLotto controller = loader.<SearchVascaDeriLotto>getController();
                controller.setSearchLotto(codiceScaricoProdotto);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codiceMX = controller.getCodice();
                String descrMX = controller.getDescrizione();
                String lotto = controller.getLotto();
                Double qta = controller.getQta();
                int ce = 0;
                int id = controller.getID();
                double qta_carico = 0;
                double qta_scarico = 0;
                lista_table_lottoS_deri.add(new ColumnTablePoolCompletaImbottigliato(0,"","",codiceMX,descrMX,"","","","","","","","","",lotto,qta));
                table_lottoS_deri.setItems(lista_table_lottoS_deri);
            }
        }catch (JSONException | IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }
    
    @FXML
    private void btnAggiungiDeriC(ActionEvent event) throws IOException {
        try {
            String codiceScaricoProdotto = editText_prodottoC_deri.getText();
            double massa = 0;
            if (codiceScaricoProdotto.equals("")) {                
                return;
            }
            
            List<Integer> id_vasca = new ArrayList<>();
            for(int i=0; i< lista_table_vascaS_deri.size() ;i++){
                double val = lista_table_vascaS_deri.get(i).getColumn_giacenza();
                double val2 = lista_table_vascaS_deri.get(i).getColumn_qtaL();
                if(val==val2){
                    id_vasca.add(lista_table_vascaS_deri.get(i).getColumn_id());
                }
            }

            String sian_cod_stato_fisico = "";
            String atto_cert = "";

            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<String[]> listaGRP = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String str = "";
            String data_select = "";
            lastID.add(false);
            tipoSQL.add("select");
            strSQL.add("SELECT  * FROM gen_tipo_vino_ana WHERE codice='" + codiceScaricoProdotto + "' "
                + "AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ
                + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
            str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            } else {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    sian_cod_stato_fisico = rec.getString("sian_cod_stato_fisico");
                    atto_cert = rec.getString("sian_atto_certificato");
                    massa = rec.getDouble("sian_massa_volumica");
                }
            }
            
            String num_prot_ido="";
            String ente_cert="";
            String data_ido="";
            if (sian_cod_stato_fisico.equals("1") || sian_cod_stato_fisico.equals("")) { //1 == articolo di sfuso
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVascaDeri.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene((Pane) loader.load()));
                SearchVascaDeri controller = loader.<SearchVascaDeri>getController();                
                HashMap lis = FXMLDocumentController.util.getParameters();
                boolean GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
                if (GESTIONE_VASCHE) {
                    String serc=" WHERE (giacenza=0) ";
                    for(int i=0; i<id_vasca.size() ;i++){
                        serc += " OR id="+ id_vasca.get(i) +" ";
                    }
                    controller.setSearch(serc, " WHERE residuo>0 AND cod_tipo_vino='" + codiceScaricoProdotto + "' AND num_prot_ido='"+ num_prot_ido +"'"
                            + " AND ente_cert='"+ ente_cert +"' AND data_ido='"+ data_ido +"' GROUP BY codice_vaso ");
                } else{
                   controller.setSearch(" GROUP BY codice_vaso ","");
                }
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codiceS = controller.getCodice();
                String descr = controller.getDescrizione();
                 Double capacita  = controller.getCapacita();
                Double residuo  = controller.getResiduo();
                Double giacenza  = controller.getGiacenza();
                int ce = 0;
                if (codiceS.equals("")) {
                    return;
                }
                for (int i = 0; i < lista_table_vascaC_deri.size(); i++) {
                    if ((lista_table_vascaC_deri.get(i).getColumn_codiceVasca()).equals(codiceS)) {
                        ce++;
                    }
                }
                int id = controller.getID();
                double qta_carico = 0;
                double qta_scarico = 0;
                double qta_kg=0;
                if (ce == 0) {
                    if(massa>0 && massa < 99){
                        qta_kg= massa*giacenza;
                    }else{
                        qta_kg= giacenza;
                    }
                    lista_table_vascaC_deri.add(new ColumnTablePoolSimple(id,codiceS,descr,giacenza,residuo,giacenza,qta_kg,false,capacita));
                    table_vascaC_deri.setItems(lista_table_vascaC_deri);
                } else {
                    FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                }                
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVascaDeriLotto.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene((Pane) loader.load()));
                SearchVascaDeriLotto controller = loader.<SearchVascaDeriLotto>getController();
                controller.setSearchLotto(codiceScaricoProdotto);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codiceMX = controller.getCodice();
                String descrMX = controller.getDescrizione();
                String lotto = controller.getLotto();
                Double qta = controller.getQta();
                int ce = 0;
                int id = controller.getID();
                double qta_carico = 0;
                double qta_scarico = 0;
                lista_table_lottoC_deri.add(new ColumnTablePoolCompletaImbottigliato(0,"","",codiceMX,descrMX,"","","","","","","","","",lotto,qta));
                table_lottoC_deri.setItems(lista_table_lottoC_deri);
            }
        }catch(JSONException ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }catch(IOException ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }catch(Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }  
    }
    
    @FXML
    private void btnEliminaDeriC(ActionEvent event) throws IOException {
        int idriga = table_vascaC_deri.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_table_vascaC_deri.remove(idriga);
            table_vascaC_deri.setItems(lista_table_vascaC_deri);
            table_vascaC_deri.refresh();
        }
        int idrigaLotto = table_lottoC_deri.getSelectionModel().getSelectedIndex();
        if (idrigaLotto != -1){
            lista_table_lottoC_deri.remove(idrigaLotto);
            table_lottoC_deri.setItems(lista_table_lottoC_deri);
        }
    }
    
    @FXML
    private void btnEliminaDeriS(ActionEvent event) throws IOException {
        int idriga = table_vascaS_deri.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_table_vascaS_deri.remove(idriga);
            table_vascaS_deri.setItems(lista_table_vascaS_deri);
            table_vascaS_deri.refresh();
        }
        int idrigaLotto = table_lottoS_deri.getSelectionModel().getSelectedIndex();
        if (idrigaLotto != -1){
            lista_table_lottoS_deri.remove(idrigaLotto);
            table_lottoS_deri.setItems(lista_table_lottoS_deri);
            table_lottoS_deri.refresh();
        }
    }

    @FXML
    private void btnCreaDeriC(ActionEvent event) throws IOException {
       
        
    }

    @FXML
    private void btnCreaProdottoDeri(ActionEvent event) throws IOException {
       
    }

    private void ClearCampiDeclassamentoRiclassamento() throws JSONException{
        check_idSian_deri.setVisible(false);
        label_Sian_deri.setVisible(false);
        check_idSian_deri.setText("0");
        check_idSian_deri.setSelected(false);
        
        resetta();
        
        invisibleVBoxDeri();
        tenorezuccheroDERI();
    }
    
    public void tenorezuccheroDERI() throws JSONException {
        lista_tenorezucchero.clear();
        lista_tenorezucchero.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String[]> listaGRP = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");
        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) { //è un array
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
            cmbx_tenorezuccheroC_deri.setItems(lista_tenorezucchero);
            cmbx_tenorezuccheroS_deri.setItems(lista_tenorezucchero);
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }
    
    public void invisibleVBoxDeri(){        
        v_boxlottiS_deri.setVisible(false);
        v_boxvascaS_deri.setVisible(false);
        v_boxlottiS_deri.setManaged(false);
        v_boxvascaS_deri.setManaged(false);
        
        v_boxlottiC_deri.setVisible(false);
        v_boxvascaC_deri.setVisible(false);        
        v_boxlottiC_deri.setManaged(false);
        v_boxvascaC_deri.setManaged(false);
    }

    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
}
