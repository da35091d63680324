package vin.controller;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;
import vin.Uility.AutoCompleteComboBoxListener;

public class TabUSSDController implements Initializable {

    @FXML
    public ComboBox cmbx_codicesoggetto_ussd;
    //LOTTO VITIVINICOLO
    @FXML
    public TableView<ColumnTablePoolCompleta> table_lotto_ve;
    
    public ObservableList<ColumnTablePoolCompleta> lista_lotto_ve = FXCollections.observableArrayList();
    public ObservableList<CodiceDescrizione> lista_entecertificatore = FXCollections.observableArrayList();
    public ObservableList<CodiceDescrizione> lista_cmbx_fornitori = FXCollections.observableArrayList();
    public HashMap<String, List> mapMexalCliFor = new HashMap<>();

    @FXML
    private void btnAggiungiLottoVE() throws IOException, JSONException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoDocumenti.fxml"));
        Stage stage = new Stage();

        stage.setMaximized(false);
        stage.setTitle("Prodotto");
        stage.setScene(new Scene((Pane) loader.load()));
        SearchProdottoDocumentiController controller = loader.<SearchProdottoDocumentiController>getController();
        controller.setSearch("", " AND CAST(sian_cod_stato_fisico AS UNSIGNED)>1 "
                + " AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) "
                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42)"
                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 "
                + "AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) "
                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 "
                + "AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) "
                + "OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 "
                + "OR CAST(sian_cat_prodotto AS UNSIGNED)= 134 "
                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=131 "
                + "AND CAST(sian_cat_prodotto AS UNSIGNED)<=134) "
                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 "
                + "AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) )");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
        String codiceProdotto = "";
        String descrProdotto = "";
        String codmx = "";
        codiceProdotto = controller.getCodice();
        descrProdotto = controller.getDesString();
        codmx = controller.getCodiceMX();
        String cod_lotto = "";
        //cerco lotto per quel prodotto
        String lotti = FXMLDocumentController.ricerca.getLottiFromTableCMovimentiLotti(codiceProdotto);
        List<String> choices = new ArrayList<>();

        if (!lotti.contains("#ERR")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(lotti);

            choices.add("");
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                choices.add(rec.getString("cod_lotto"));
            }
            cod_lotto = choiceInputDialog("Lotto", "Scegli un Lotto", "Lotto", choices);
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", lotti);
        }
        lista_lotto_ve.add(new ColumnTablePoolCompleta(0, codiceProdotto, descrProdotto, "", "", 0.0, 0.0,
                "", "", "", "", null, 0.0, 0.0, false, "", "", null,
                null, codmx, "", cod_lotto, 0.0, "", "", "", "", "", "", "", "", "", 0.0));
        table_lotto_ve.setItems(lista_lotto_ve);
    }

    @FXML
    private void btnEliminaLottoVE() {
        int idriga = table_lotto_ve.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_lotto_ve.remove(idriga);
            table_lotto_ve.setItems(lista_lotto_ve);
        }
    }

    private void riempiComboBoxEnteCertificatore() throws JSONException {
        lista_entecertificatore.clear();

        lista_entecertificatore.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<List> value_set = new ArrayList();
        List<Boolean> lastID = new ArrayList();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT id,descrizione FROM ente_certificatore WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA
                + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null,
                (String[][]) null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);//spedisce


        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            for (int i = 0; i < arrayJson.length(); i++) {

                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_entecertificatore.add(new CodiceDescrizione(rec.getInt("id") + "", rec.getString("descrizione")));

                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }

            }

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            return;
        }
    }

    //**************************************************** TAB DICHIARAZIONE
    public void setComboboxAutoCompleteFornitori(String st) throws JSONException, IOException {

        try {
            String descrizione = "";
            String codice = "";
            String localita = "";
            String cap = "";
            String provincia = "";
            String indirizzo = "";
            String pers_giuridica = "";
            String cod_fiscale = "";
            String piva = "";
            String paese_iso = "";
            String cod_istat_prov_comune = "";
            int cod_pag = 0;
            String web = "";
            String email = "";
            String fax = "";
            String telefono = "";
            lista_cmbx_fornitori.clear();
            lista_cmbx_fornitori.add(null);
            mapMexalCliFor.clear();
            List list = new ArrayList();
            String ar = FXMLDocumentController.util.searchCliForDB("", "");
            if (!ar.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(ar);
                for (int k = 0; k < arrayJson.length(); k++) {
                    list.clear();
                    JSONObject rec = arrayJson.getJSONObject(k);
                    descrizione = rec.getString("rag_soc");
                    codice = rec.getString("codice");
                    indirizzo = rec.getString("indirizzo");
                    localita = rec.getString("localita");
                    cap = rec.getString("cap");
                    provincia = rec.getString("provincia");
                    piva = rec.getString("p_iva");
                    cod_fiscale = rec.getString("cod_fisc");

                    if (rec.getString("pers_fisica").equals("S")) {
                        pers_giuridica = "N";
                    } else {
                        pers_giuridica = "S";
                    }

                    paese_iso = rec.getString("paese_iso");
                    cod_istat_prov_comune = rec.getString("cod_istat_prov_comume");
                    cod_pag = rec.getInt("cod_pag");
                    web = rec.getString("web");
                    email = rec.getString("email");
                    fax = rec.getString("fax");
                    telefono = rec.getString("telefono");
                    list.add(descrizione);
                    list.add(indirizzo);
                    list.add(localita);
                    list.add(cap);
                    list.add(provincia);
                    list.add(piva);
                    list.add(cod_fiscale);
                    list.add(pers_giuridica);
                    list.add(paese_iso);
                    list.add(cod_istat_prov_comune);
                    list.add(cod_pag);
                    list.add(web);
                    list.add(email);
                    list.add(fax);
                    list.add(telefono);
                    mapMexalCliFor.put(codice, list);
                    lista_cmbx_fornitori.add(new CodiceDescrizione(codice, descrizione));
                }
                cmbx_codicesoggetto_ussd.setItems(lista_cmbx_fornitori);
                new AutoCompleteComboBoxListener<>(cmbx_codicesoggetto_ussd);

            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ar);
                return;
            }

        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

}
