/*
 * Lets the user build a list of wine vessels whose whole stock is to be zeroed, adjust each
 * quantity, and save everything to a remote database server as one batch. btnAggiungi chains two
 * modal searches, product then vessel, and can ask for a suitability certificate before it appends
 * a row whose quantity is the negated stock. btnElimina drops the selected row, and the quantity
 * column's edit handler writes changes back into the row objects. btnSalva walks the shared list,
 * gathers SQL from the shared sqlUtil helper into parallel lists and arrays, and sends them in a
 * single request, emptying the list only when the reply carries no "#ERR:" marker.
 */
package vin.controller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableAzzeramentoVasi;
import vin.Class.EditingCellDoublePool;
import vin.Class.IdoneitaImbSfuso;

public class AzzeramentoVascheController implements Initializable {

    //tabella vasi
    ObservableList<ColumnTableAzzeramentoVasi> lista = null;
    FilteredList<ColumnTableAzzeramentoVasi> filteredData = null;
    //tabella vasi
    @FXML
    private TableView<ColumnTableAzzeramentoVasi> table;
    @FXML
    private TableColumn<ColumnTableAzzeramentoVasi, Integer> column_id;
    @FXML
    private TableColumn<ColumnTableAzzeramentoVasi, String> column_prodotto;
    @FXML
    private TableColumn<ColumnTableAzzeramentoVasi, String> column_codicevaso;
    /**
     * The only editable column; committed edits are written back into the row objects that
     * btnSalva later reads.
     */
    @FXML
    private TableColumn<ColumnTableAzzeramentoVasi, Double> column_qta;
    @FXML
    private TableColumn<ColumnTableAzzeramentoVasi, String> column_descrizione;
    //idoneita da scegliere per il prodotto
    public ObservableList<IdoneitaImbSfuso> lista_cmbxidoneita_ve = FXCollections.observableArrayList();

    /**
     * Shows a modal choice among listacompleta with no item preselected and returns the chosen
     * item as plain text; cancelling, closing the dialog or pressing OK without a selection all
     * return "", which callers test for.
     */
    public String choiceInputDialog(String titolo, String header, String contesto, List listacompleta) {
        ChoiceDialog<String> choice = new ChoiceDialog<>(null, listacompleta);
        // The "OK@" and "DEBUG@" prefixes only decide whether the Optional is present, since the
        // method returns getSelectedItem() afterwards and never the prefixed string; a null here
        // yields an empty result.
        choice.setResultConverter((ButtonType b) -> {
            ButtonType type = (ButtonType) b;
            ButtonBar.ButtonData data = type == null ? null : type.getButtonData();
            if (data == ButtonBar.ButtonData.HELP) {
                return "DEBUG@" + choice.getSelectedItem();
            }
            if (data == ButtonBar.ButtonData.OK_DONE) {
                return choice.getSelectedItem() == null ? null : "OK@" + choice.getSelectedItem();
            }
            if (data == ButtonBar.ButtonData.CANCEL_CLOSE) {
                return null;
            }
            return null;
        });
        choice.setTitle(titolo);
        choice.setHeaderText(header);
        choice.setContentText(contesto);
        Optional<String> result = choice.showAndWait();
        if (result.isPresent()) {
            return choice.getSelectedItem();
        }
        return "";
    }

    /**
     * Builds one script for the whole table: an operation insert, then a movement and a vessel
     * movement for each row, with server-side variables linking each statement to the one before
     * it.
     */
    @FXML
    void btnSalva(ActionEvent event) {

        try {

            // iterator is the next free row of tipo_ins and valore; it advances once per
            // statement, keeping the arrays in step with the lists.
            int iterator = 0;
            Double qta = 0.0;
            //lettura parametro SIAN
            HashMap p = FXMLDocumentController.util.getParameters();
            Boolean.parseBoolean(p.get("SIAN_INVIO_VASI").toString());
            //-------------------------------------------

            int iteratorVasca = 0, iteratorProdotto = 0;
            double qtaKg = 0;
            String num_protC = "", data_idoC = "", ente_certC = "";
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String strJson = "", data_select = "";
            // Creo una matrice di tipo stringa
            String[][] tipo_ins = new String[2 + (3 * lista.size())][35];
            String[][] valore = new String[2 + (3 * lista.size())][35];
            String cod_prod_mx = "";
            String um = "", stato_fisico = "";

            String categoria = "";
            String res = "";

            String sian = "";
            JSONArray ar = null;
            double massa = 0, volume_nominale = 0;
//================================================================================================================================================================
            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "AZZERAMENTO",
                    LocalDate.now().toString(), "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, "", "AZZERAMENTO VASI", "0", "", "", "", "0");
            // Each insert_* call leaves its statement in sqlUtil's lists, which are copied here
            // right after the call so every statement is captured before sqlUtil is used again;
            // entry k of strSQL matches row k of tipo_ins and valore.
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            // memorizzo l'id dell'operazione appena inserita
            lastID.add(false);
            tipoSQL.add("insert");
            // The operation's id is kept in a server-side variable because the movement inserts
            // below pass the literal "@id_oper" instead of a number, so this statement has to
            // precede them in the script.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            // The SET statement binds no values, so its length entry is 0 and its value rows hold
            // only an empty cell.
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
//================================================================================================================================================================                              

            //================= per ogni riga della tabella inserisco ogni modifica in INSERT e UPDATE mySQL =================================================================            
            for (int i = 0; i < lista.size(); i++) {
                String prodotto = lista.get(i).getColumn_prodotto();
                //ricerco il codice mx  del prodotto
                res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto);
                // On "#ERR" the code is left as "".
                cod_prod_mx = "";
                if (!res.equals("#ERR")) {
                    // Every "null" substring is removed from the reply, not only a reply that is
                    // exactly "null".
                    cod_prod_mx = res.replace("null", "");
                }
                stato_fisico = "";
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);

                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0;
                volume_nominale = 0;
                // If several entries exist, the last one's values win; an empty array leaves
                // stato_fisico as "" and massa and volume_nominale at 0.
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }
//==========================================================================================================================================================                             
                qta = lista.get(i).getColumn_qta();
                String tipo = "";
                // Positive quantities are recorded as "C", zero and negative ones as "S"; rows
                // from btnAggiungi start at minus the stock, so stock 1200.5 gives -1200.5 and "S"
                // unless the cell was edited.
                if (qta > 0) {
                    tipo = "C";
                } else {
                    tipo = "S";
                }
                // "@id_oper" is passed as a value so this movement points at the operation
                // inserted earlier in the same script.
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", tipo, prodotto, lista.get(i).getColumn_numprot(),
                        lista.get(i).getColumn_entecert(), lista.get(i).getColumn_dataido(), "0", "0", "0", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "", "", "", "",
                        "", "", "", "", "", "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
                // memorizzo l'id del movimento appena inserito
                lastID.add(false);
                tipoSQL.add("insert");
                // Same pattern as @id_oper: the vessel movement below refers to this movement
                // through "@id_mov", so each row's three statements must keep this order.
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;
//======gen_vasi_vinari_mov================================================================================================================================

                int flg_invio = 0; // gen_vasi_vinari_mov
                // The vessel id and quantity go in as text; qta + "" uses Double's own form, so
                // -1200.5 becomes "-1200.5". flg_invio is always 0 here.
                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_mov", lista.get(i).getColumn_id() + "", "0", "AZZERAMENTO", prodotto, qta + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");

                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

            }

//================================================================================================================================================================
            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                    FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            //-------------------------------------------------------------------                                
            if (!(data_select.contains("#ERR:"))) {
                //ok
                lista.clear();
                table.refresh();
                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO","SUCCESSO");
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
//================================================================================================================================================================                                                     
        } catch (IOException | URISyntaxException | JSONException ex) {
            // Errors while building the JSON or talking to the server are shown in a dialog, and
            // the table is left as it was.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    void btnElimina(ActionEvent event) {
        ColumnTableAzzeramentoVasi id = table.getSelectionModel().getSelectedItem();
        // With nothing selected the click does nothing; removing from lista updates the view
        // because the table shows that same list.
        if (id != null) {
            lista.remove(id);
            table.refresh();
        }
    }

    @FXML
    void btnAggiungi(ActionEvent event) throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {

        // The product search opens first and blocks until it is closed; an empty code afterwards
        // means nothing was picked, and the method ends without changes.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Prodotto");
        stage.setScene(new Scene((Pane) loader.load()));
        SearchProdottoController controller = (SearchProdottoController) loader.getController();
        HashMap lis = FXMLDocumentController.util.getParameters();

        ((Boolean) lis.get("GESTIONE_VASCHE")).booleanValue();
        // The extra clause limits results to physical-state code 1 with unit 'l', or state code 1
        // with a positive density.
        controller.setSearch("", " AND (CAST(sian_cod_stato_fisico AS UNSIGNED)=1   AND sian_um='l' ) OR (CAST(sian_cod_stato_fisico AS UNSIGNED)=1   AND sian_massa_volumica>0 )", "");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
        String codiceProdotto = controller.getCodice();
        String desProdotto = controller.getDesString();
        String catProdotto = controller.getCategoriaProd();
        String atto_cert = controller.getAttoCert();

//==================================================================================================================================================================================== 
        if (!codiceProdotto.equals("")) {
            String ido = "";
            FXMLLoader loader2 = new FXMLLoader(getClass().getResource("/vin/view/SearchVascaVendita.fxml"));
            Stage stage2 = new Stage();
            stage2.setMaximized(false);
            stage2.setTitle("Vasca");
            stage2.setScene(new Scene((Pane) loader2.load()));
            SearchVascaVenditaController controller2 = (SearchVascaVenditaController) loader2.getController();
            // Grouping by codice_vaso lists each vessel once in the search.
            controller2.setSearch(" GROUP BY codice_vaso ", "");
            stage2.initModality(Modality.APPLICATION_MODAL);
            stage2.setResizable(false);
            stage2.showAndWait();
            String codicevasca = controller2.getCodice();
            String descrvasca = controller2.getDescrizione();
            double capacita = controller2.getCapacita();
            double epg = controller2.getResiduo();
            double giacenza = controller2.getGiacenza();
            int id_vasca = controller2.getID();
            int s = 0;
            // An empty vessel code means the second search closed without a choice, so no row is
            // added.
            if (!codicevasca.equals("")) {
                // si azzera tutta la giacenza della vasca
                double qta = -giacenza;
                // Only products whose certificate flag is "2" get the suitability lookup; for any
                // other product ido stays "", and the row's protocol, date and entity stay empty.
                if (atto_cert.equals("2")) {
                    String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(codiceProdotto).replace("null", "");
                    if (res.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                        return;
                    } else {
                        // "[]" means no entries, and then no dialog is shown.
                        if (!res.equals("[]")) {
                            // The reply is parsed as text: the brackets are removed, the rest is
                            // split on commas into records, and each record is split on "#@" into
                            // code, description and certifying entity.
                            String[] row = res.replace("[", "").replace("]", "").split(",");
                            lista_cmbxidoneita_ve.clear();
                            int i;
                            for (i = 0; i < row.length; i++) {
                                String[] rowinrow = row[i].split("\\#@", -1);
                                if (rowinrow.length > 0) {
                                    // The list is cleared first, so only this product's entries
                                    // appear in the dialog.
                                    lista_cmbxidoneita_ve.add(new IdoneitaImbSfuso(rowinrow[0], rowinrow[1], rowinrow[2]));

                                }
                            }
                            int ui = 0;
                            if (lista_cmbxidoneita_ve.size() > 0) {
                                List l = new ArrayList();
                                for (i = 0; i < lista_cmbxidoneita_ve.size(); i++) {
                                    // Each choice reads "code | description | entity", and the
                                    // split further down relies on this exact separator.
                                    l.add(lista_cmbxidoneita_ve.get(ui).getCodice() + " | " + lista_cmbxidoneita_ve.get(ui).getDescrizione() + " | " + lista_cmbxidoneita_ve.get(ui).getEntecert());
                                    ui++;
                                }
                                // If the user cancels, ido stays "" and the row is added without
                                // certificate data.
                                ido = choiceInputDialog("Idoneita", "Scegli l'idoneità", "Idoneita ", l);

                            }
                        }
                    }

                }
                CodiceDescrizione ente_cert = null;
                String data_ido = "";
                String num_prot = "";
                String ente = "";
                //====================================================================================      
                if (!ido.equals("")) {
                    // The three parts are read back in the order they were joined: the protocol
                    // number from the code, the date from the description and the entity from the
                    // third part.
                    String[] val = ido.split(" \\| ");
                    num_prot = val[0].trim();
                    data_ido = val[1].trim();
                    ente = val[2].trim();
                    String rest = FXMLDocumentController.ricerca.getIdEnteCertificatore(val[2].trim());
                    if (!rest.equals("")) {
                        ente_cert = new CodiceDescrizione(rest, val[2].trim());
                    }
                }
                Date dt = null;
                if (!data_ido.equals("")) {
                    // Dashes become slashes before parsing, and that slash form is what goes into
                    // the row.
                    data_ido = data_ido.replace("-", "/");
                    dt = FXMLDocumentController.util.parseStringToDate(data_ido);
                }
                // Arguments in order: vessel id, vessel code, vessel description, product code,
                // protocol number, date, entity, quantity.
                lista.add(new ColumnTableAzzeramentoVasi(id_vasca, codicevasca, descrvasca, codiceProdotto, num_prot, data_ido, ente, qta));
            }
        }
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            // lista is created before table.setItems, so the table and the add, delete and save
            // handlers all share this one list.
            lista = FXCollections.observableArrayList();
            // PropertyValueFactory looks properties up by these exact names on the row class, so
            // renaming a getter there leaves the column empty.
            column_codicevaso.setCellValueFactory(new PropertyValueFactory<>("column_codicevaso"));
            column_descrizione.setCellValueFactory(new PropertyValueFactory<>("column_descrizione"));
            column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
            column_prodotto.setCellValueFactory(new PropertyValueFactory<>("column_prodotto"));
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            // quantita modificabile in tabella
            Callback<TableColumn<ColumnTableAzzeramentoVasi, Double>, TableCell<ColumnTableAzzeramentoVasi, Double>> invioflag = new Callback<TableColumn<ColumnTableAzzeramentoVasi, Double>, TableCell<ColumnTableAzzeramentoVasi, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    // A new editing cell is made for each cell the column asks for.
                    return new EditingCellDoublePool();

                }

            };

            column_qta.setCellFactory(invioflag);
            column_qta.setOnEditCommit((TableColumn.CellEditEvent<ColumnTableAzzeramentoVasi, Double> t) -> {

                // The new value goes into the row object at the edited index; btnSalva reads
                // quantities from these objects, so an edit changes the saved movement and its C/S
                // type.
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qta(t.getNewValue());
            });

            table.setItems(lista);
        } catch (Exception ex) {
            // Any setup failure is shown in an error dialog instead of being thrown to the loader.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

}
