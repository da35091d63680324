package vin.controller;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.time.LocalDate;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniDocumenti;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.IdoneitaImbSfuso;
import vin.Class.ProgressBAr;
import vin.Class.ProgressImportDBEsterno;

public class TabAUCOController implements Initializable {
    @FXML
    public ComboBox cmbx_sigla_au;
    @FXML
    public TextField editText_serie_au;
    @FXML
    public TextField editText_numero_au;
    @FXML
    public DatePicker dtp_data_au;
    @FXML
    public Label label_Sian_au;
    @FXML
    public CheckBox check_idSian_au;
    @FXML
    public ComboBox cmbx_esoneroderoga_au;
    @FXML
    public TextArea note_auco;

    int mx_id=Integer.MAX_VALUE;
    public int idRowSelected=-1;
    public ObservableList<CodiceDescrizione> lista_cmbx_esoneroderoga_au=FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_vasca_au= FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_lotto_au= FXCollections.observableArrayList();
    public ObservableList<CodiceDescrizione> lista_cmbx_sigla_au= FXCollections.observableArrayList();
    public ObservableList<IdoneitaImbSfuso> lista_cmbxidoneita_au= FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_kg_au= FXCollections.observableArrayList();
    public boolean flag_modifica=false;
     boolean GESTIONE_VASCHE =false;

    @FXML
    public TableView<ColumnTableOperazioniDocumenti> table_operazioni;
    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca_au;
    @FXML
    public TableView<ColumnTablePoolCompleta> table_kg_au;
    @FXML
    public TableView<ColumnTablePoolCompleta> table_lotto_au;
    @FXML
    private void btnEliminaKgAU() {
        int idriga=table_kg_au.getSelectionModel().getSelectedIndex();
        // -1 means no row is selected, so nothing is removed.
        if(idriga!=-1){
            lista_kg_au.remove(idriga);
            table_kg_au.setItems(lista_kg_au);
        }
    }
    @FXML
    private void btnAggiungiLottoAU() throws IOException, JSONException {
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoDocumenti.fxml"));

        final Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Prodotto");

        stage.setScene(new Scene((Pane) loader.load()));

        SearchProdottoDocumentiController controller = (SearchProdottoDocumentiController) loader.getController();

        // Only non-bulk products (physical state above 1) in the listed categories may be picked
        // for a lot row.
        controller.setSearch("", " AND CAST(sian_cod_stato_fisico AS UNSIGNED)>1 AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=39) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 41 OR CAST(sian_cat_prodotto AS UNSIGNED)= 42 OR CAST(sian_cat_prodotto AS UNSIGNED)= 200 OR CAST(sian_cat_prodotto AS UNSIGNED)= 201)");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();

        String codiceProdotto = controller.getCodice();
        String descrProdotto = controller.getDesString();
        String codmx =controller.getCodiceMX();
        String lotto="";
        // The lot list comes from lot movements for the chosen product; each record must carry
        // cod_lotto or getString throws JSONException.
        String lotti=FXMLDocumentController.ricerca.getLottiFromTableCMovimentiLotti(codiceProdotto);

            List<String> list = new ArrayList<>();
            // An "#ERR" reply is shown as an error, and lotto stays "". The row is still added
            // below with an empty lot.
            if (!lotti.contains("#ERR")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(lotti);
                for (int i = 0; i < arrayJson.length(); i++) {
                    final JSONObject rec = arrayJson.getJSONObject(i);

                    list.add(rec.getString("cod_lotto"));
                }
                lotto=choiceInputDialog("Lotto","Scegli un Lotto","Lotto",list);
            }else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",lotti);
            }

          // The row is added even when the product search was closed without a choice, so codes
          // may be empty.
          lista_lotto_au.add(new ColumnTablePoolCompleta(0, codiceProdotto, descrProdotto, "", "", 0.0, 0.0, "","", "", "",null, 0.0, 0.0, false, "", "", null, null, codmx, "", lotto, 0.0, "", "", "", "", "", "", "", "", "", 0.0));
           table_lotto_au.setItems(lista_lotto_au);

    }
    @FXML
    private void btnAggiungiVascaAU() {
        try {
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));


        final Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Prodotto");

        stage.setScene(new Scene((Pane) loader.load()));

        SearchProdottoController controller = (SearchProdottoController) loader.getController();
        HashMap lis = FXMLDocumentController.util.getParameters();
        // This local shadows the field of the same name, so the field keeps its initial false. The
        // cast throws NullPointerException if the parameter is missing from the map.
        boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
        if (GESTIONE_VASCHE) {
            // Categories 41 and 42 are only offered when tank management is on. The last argument
            // ">0" is passed only in that case.
            controller.setSearch("", " AND CAST(sian_cod_stato_fisico AS UNSIGNED)=1 AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=39) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 200 OR CAST(sian_cat_prodotto AS UNSIGNED)= 41 OR CAST(sian_cat_prodotto AS UNSIGNED)= 42 OR CAST(sian_cat_prodotto AS UNSIGNED)= 201)", ">0");
        } else {
            controller.setSearch("", " AND CAST(sian_cod_stato_fisico AS UNSIGNED)=1 AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=39) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 200 OR CAST(sian_cat_prodotto AS UNSIGNED)= 201)", "");
        }
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);

        stage.showAndWait();
            String codiceProdotto = controller.getCodice();
            String descrizioneProdotto = controller.getDesString();
            controller.getCategoriaProd();
            String atto_cert = controller.getAttoCert();
            if (!codiceProdotto.equals("")) {
                String ido="";
                // Suitability is only asked for when the product's certification act is "2".
                // Otherwise ido stays empty and the row is added without protocol, body or date.
                if(atto_cert.equals("2")) {
                    // Literal "null" text is removed before parsing, so missing fields come
                    // through as empty strings rather than the word null.
                    String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(codiceProdotto).replace("null", "");
                    if (res.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                        return;
                    } else {
                        if (!res.equals("[]")) {
                            // Entries are split on plain commas after the brackets are dropped, so
                            // a comma inside any field breaks that record into pieces that fail
                            // the three-part check.
                            String[] row=res.replace("[","").replace("]","").split(",");
                            for (int i = 0; i < row.length; i++) {
                                // The -1 limit keeps trailing empty fields, so a record whose last
                                // part is blank still yields three parts and passes the length
                                // check below.
                                String[] rowinrow=row[i].split("\\#@",-1);
                                // each entry needs code, description and certifying body
                                if (rowinrow.length>2) {
                                    lista_cmbxidoneita_au.add(new IdoneitaImbSfuso(rowinrow[0], rowinrow[1], rowinrow[2]));
                                }
                            }
                            int ui=0;
                            if (lista_cmbxidoneita_au.size()>0) {
                                List l = new ArrayList();

                                // The index ui moves in step with i, so each suitability entry is
                                // shown once as "code | description | body".
                                for (int i = 0; i < lista_cmbxidoneita_au.size(); i++) {
                                    l.add(lista_cmbxidoneita_au.get(ui).getCodice().trim()+" | "+lista_cmbxidoneita_au.get(ui).getDescrizione().trim()+" | "+lista_cmbxidoneita_au.get(ui).getEntecert().trim());
                                    ui=ui+1;
                                }
                                ido=choiceInputDialog("Idoneita","Scegli l'idoneità","Idoneita ",l);
                            }
                        }
                    }
                }
                CodiceDescrizione ente_cert = null;
                String data_ido = "";
                String num_prot="";
                String ente="";
                if(!ido.equals("")){
                    // The chosen text has the form "code | description | body" built above, so val
                    // always has at least three parts when ido is not empty.
                    String[] val=ido.split(" \\| ");
                    num_prot=val[0].trim();
                    data_ido=val[1].trim();
                    ente=val[2].trim();
                    String rest = FXMLDocumentController.ricerca.getIdEnteCertificatore(val[2].trim());
                    if (!rest.equals("")) {
                        ente_cert = new CodiceDescrizione(rest, val[2].trim());
                    }
                }
                final FXMLLoader loader2 = new FXMLLoader(getClass().getResource("/vin/view/SearchVascaVendita.fxml"));

                final Stage stage2 = new Stage();
                stage2.setMaximized(false);
                stage2.setTitle("Vasca");

                stage2.setScene(new Scene((Pane) loader2.load()));
                SearchVascaVenditaController controller2 = (SearchVascaVenditaController) loader2.getController();
                if (GESTIONE_VASCHE) {
                    // With tank management on, only tanks with residue above zero that match the
                    // product and the chosen suitability (date, body, protocol) are offered. Each
                    // value goes through escapeSqlLiteral because it is placed straight into the
                    // quoted SQL.
                    controller2.setSearch("", " WHERE residuo>0 AND cod_tipo_vino='" + escapeSqlLiteral(codiceProdotto) + "' AND data_ido='"+escapeSqlLiteral(data_ido)+"' AND ente_cert='"+escapeSqlLiteral(ente)+"' AND num_prot_ido='"+escapeSqlLiteral(num_prot)+"' GROUP BY codice_vaso ");
                } else {
                    // With tank management off, no product or suitability filter is applied and
                    // every tank is listed once per codice_vaso.
                    controller2.setSearch(" GROUP BY codice_vaso ", "");
                }
                stage2.initModality(Modality.APPLICATION_MODAL);
                stage2.setResizable(false);

                stage2.showAndWait();
                String codicevasca = controller2.getCodice();
                String descrvasca = controller2.getDescrizione();
                double capacita = controller2.getCapacita();
                double residuo = controller2.getResiduo();
                double giacenza = controller2.getGiacenza();
                int id_vasca = controller2.getID();
                int s = 0;

                if (!codicevasca.equals("")) {
                    Date dt = null;
                    if (!data_ido.equals("")) {
                        // Dashes are turned into slashes before parsing, so the date can be read
                        // in either form; a parse failure ends in the ParseException handler.
                        data_ido = data_ido.replace("-", "/");
                        dt = FXMLDocumentController.util.parseStringToDate(data_ido);

                    }
                    // The quantity is derived as capacita*100 minus giacenza; with capacita 12.5
                    // and giacenza 800 it gives 1250 - 800 = 450. The result is not stored in the
                    // row.
                    double qta = capacita*100 - giacenza;

                    lista_vasca_au.add(new ColumnTablePoolCompleta(id_vasca, codiceProdotto, descrizioneProdotto, codicevasca, descrvasca, controller.util.MyMathRound(giacenza,3), controller.util.MyMathRound(residuo,3), "", "", "", "", null, 0.0, 0.0, false, "", num_prot, ente_cert, dt, "", "", "", 0.0, "", "", "", "", "", "", "", "", "", capacita));
                    table_vasca_au.setItems(lista_vasca_au);
                }
            }
        }catch(IOException | JSONException | ParseException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }
    /**
     * Doubles backslashes and single quotes so the value stays inside a single-quoted SQL literal.
     * Null becomes the empty string.
     */
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are doubled first; doing quotes first would let the backslash step double
        // the added quotes' escapes.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    @FXML
    private void btnEliminaVascaAU() {
        int idriga=table_vasca_au.getSelectionModel().getSelectedIndex();
        if(idriga!=-1){
            lista_vasca_au.remove(idriga);
            table_vasca_au.setItems(lista_vasca_au);
        }
    }
    /**
     * Shows a modal choice and returns the selected item, or "" when the dialog is closed or
     * cancelled. Callers test for "" to mean that nothing was chosen.
     */
    public String choiceInputDialog(String title, String headerText,String contentText, List choices){
        ChoiceDialog<String> choice = new ChoiceDialog<>(null, choices);
        choice.setResultConverter(dialogResult -> {
            ButtonBar.ButtonData db = dialogResult == null ? null : dialogResult.getButtonData();
            // Only OK returns the selection; any other button or closing the window leaves the
            // result empty.
            if(db== ButtonBar.ButtonData.OK_DONE) {
                return choice.getSelectedItem();
            }
            return null;
        });

        choice.setTitle(title);
        choice.setHeaderText(headerText);
        choice.setContentText(contentText);

        Optional<String> result = choice.showAndWait();

        if(result.isPresent()) {
           return choice.getSelectedItem();
        }
        return "";
    }
    @FXML
    private void btnEliminaLottoAU() {
        int idriga=table_lotto_au.getSelectionModel().getSelectedIndex();
        if(idriga!=-1){
            lista_lotto_au.remove(idriga);
            table_lotto_au.setItems(lista_lotto_au);
        }
    }


    public void setListaComboboxSiglaAU() throws JSONException {
        lista_cmbx_sigla_au.clear();
        lista_cmbx_sigla_au.add(new CodiceDescrizione("FT","- Fattura"));
        lista_cmbx_sigla_au.add(new CodiceDescrizione("BC","- Documento di trasporto(DDT)"));

        cmbx_sigla_au.setItems(lista_cmbx_sigla_au);

    }
    @FXML
    private void btnEliminaOperazione() {
         try {
            ColumnTableOperazioniDocumenti idriga= table_operazioni.getSelectionModel().getSelectedItem();
             if (idriga!=null) {
                 // After deleting, the form is reset and the list reloaded so the table never
                 // shows the removed operation.
                 elimina(idriga.getColumn_id());
                 resetta();
                 refreshLista();

            }
        } catch(Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }

    @FXML
    private void btnModificaOperazione() {
        try {
            ColumnTableOperazioniDocumenti idriga= table_operazioni.getSelectionModel().getSelectedItem();
            if (idriga!=null) {
                // The form is reset before the id is stored, because resetta sets idRowSelected
                // back to -1.
                resetta();
                idRowSelected=idriga.getColumn_id();
                modifica(idRowSelected);

            }
        } catch(Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }
    @FXML
    private void btnImport() throws IOException, JSONException {

        Stage st = new Stage();

        ProgressBAr pb = new ProgressBAr();
        pb.start(st);
    }
    @FXML
    private void btnImportDBEsterno() throws IOException, JSONException {

        Stage st = new Stage();
        ProgressImportDBEsterno pb = new ProgressImportDBEsterno();
        pb.start(st);
    }
    public void setListaComboboxEsoneroDerogaAU() throws JSONException {
        lista_cmbx_esoneroderoga_au.clear();
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<String[]> values = new ArrayList<String[]>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ");

        String str;

        str = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null,null,lastID,null);

            // The request is sent as "dbInteraction#@" followed by the JSON; a reply containing
            // "#ERR:" is shown and the list keeps only the null entry.
            final String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            // A null entry goes first so the combo box offers an empty choice.
            lista_cmbx_esoneroderoga_au.add(null);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        final JSONObject rec = arrayJson.getJSONObject(i);

                            lista_cmbx_esoneroderoga_au.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));


                    } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                        return;
                    }
                }
                cmbx_esoneroderoga_au.setItems(lista_cmbx_esoneroderoga_au);
            }else {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);

            }

    }
    /**
     * Brings the form back to new-entry state: combos reloaded, fields emptied, date set to today,
     * row lists cleared, and no row selected for editing.
     */
    public void resetta() throws JSONException {
        //####################IMPOSTO COMBOBOX######################################
        cmbx_esoneroderoga_au.getSelectionModel().clearSelection();
        cmbx_sigla_au.getSelectionModel().clearSelection();
        setListaComboboxSiglaAU();
        setListaComboboxEsoneroDerogaAU();
        //####################IMPOSTO COMBOBOX######################################
        note_auco.setText("");
        editText_serie_au.setText("");
        editText_numero_au.setText("");
        check_idSian_au.setVisible(false);
        label_Sian_au.setVisible(false);
        // The box's text holds the SIAN id and "0" means none; it stays hidden until a stored
        // operation sets it.
        check_idSian_au.setText("0");
        check_idSian_au.setSelected(false);
        dtp_data_au.setValue(LocalDate.now());
        lista_vasca_au.clear();
        lista_lotto_au.clear();
        lista_kg_au.clear();
        idRowSelected = -1;
        // Integer.MAX_VALUE marks that no id has been assigned yet.
        mx_id = Integer.MAX_VALUE;
        flag_modifica = false;
    }
}
