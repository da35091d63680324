/*
 * Builds a modal dialog that searches and prints wine operations and the wine-type registry. The
 * mode it is given decides three things: which filter fields are shown, which SQL text is
 * assembled, and where that text is sent. A search wraps one select statement as JSON, sends it to
 * the server through Sk1SrvCommunicator, and keeps the raw reply in retJSON for getResult. A print
 * sends the same SQL text as the QUERY parameter of a named JRXML report, then fetches the file
 * the server produces. Every query and every report is scoped by the four tenant values held in
 * static fields of FXMLDocumentController.
 */
package vin.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONException;

import vin.Class.Validazioni;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JasperReport;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class RicercaStampaOperazioneController implements Initializable {

    /**
     * Holds the outcome of the last search: the raw server reply on success, or that reply
     * prefixed with "#ERR:" on failure. Print runs never write it, so after a print getResult
     * still returns the empty string or an earlier search's reply.
     */
    String retJSON = "";
    /**
     * Produces the payload that follows "JasperReport#@" in a server request. It takes a JRXML
     * name, parallel key and value lists, and a file-type number.
     */
    JasperReport jasperReport = new JasperReport();
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    /**
     * It is static, so one toast helper is shared by every instance of this controller. Only the
     * catalogue download outcome is reported through it.
     */
    static ToastFXMessages toast = new ToastFXMessages();
    Validazioni validaCampi = new Validazioni();
    /**
     * Assigned in initialize rather than at declaration, because constructing Utility can throw
     * IOException. Every later alert, JSON wrapper and temp download goes through it.
     */
    Utility util;

    /**
     * Raw reply of the most recent dbInteraction request. It is read only right after each
     * request.
     */
    String data_select = "";
    List<String> strSQL;
    List<String> tipoSQL;
    List<Boolean> lastID;
    String strJson = "";
    /**
     * Mode set by setOperazione. "AnagTipoVino" selects the registry report, and a two-character
     * code selects stampaMovimenti. Any longer value, such as "CASD" or "DocDup", selects the
     * document-number queries.
     */
    String operazione = "";
    /**
     * Filter inputs. Their text is read only when a button is pressed, and an empty value means
     * the matching SQL condition is left out.
     */
    @FXML
    TextField editText_codice;
    @FXML
    TextField editText_artmx;
    @FXML
    DatePicker dtp_da;
    @FXML
    DatePicker dtp_a;
    @FXML
    TextField editText_cod_categoria;
    @FXML
    TextField editText_classificazione;
    @FXML
    TextField editText_atto_certificato;
    @FXML
    TextField editText_annata;
    @FXML
    TextField editText_sigla;
    @FXML
    TextField editText_serie;
    @FXML
    TextField editText_numero;
    @FXML
    TextField editText_progressivo;

    @FXML
    Button btnStampa;
    @FXML
    Button btnOk;

    @FXML
    Label label_artmx;
    @FXML
    Label label_a_data;
    @FXML
    Label label_da_data;
    @FXML
    Label label_cod_categoria;
    @FXML
    Label label_classificazione;
    @FXML
    Label label_atto_certificato;
    @FXML
    Label label_annata;
    @FXML
    private Label label_sigla;
    @FXML
    private Label label_serie;
    @FXML
    private Label label_numero;
    @FXML
    private Label label_progressivo;
    
    /**
     * Physical-state choice, read only by reportAnag. imbo, sfuso and tutto map to <> '1', = '1'
     * and no condition on sian_cod_stato_fisico, respectively.
     */
    @FXML
    RadioButton chk_imbo;
    @FXML
    RadioButton chk_sfuso;
    @FXML
    RadioButton chk_tutto;
    /**
     * Replaced in initialize by a fresh group that joins the three radio buttons, so selecting one
     * deselects the others.
     */
    @FXML
    ToggleGroup groupStatoFisico;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The only checked exception caught here comes from the Utility constructor. The listeners
        // below run later and handle their own failures.
        try {
            util = new Utility();
           
            // Any edit that leaves exactly one character in the code field opens a modal wine-type
            // lookup seeded with that character. This includes typing into an empty field or
            // deleting back to one character. Whatever code the user picks there is written back
            // into the field.
            editText_codice.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                    // Example: typing "V" into an empty field opens the lookup. Text such as "VR",
                    // or an empty field, does nothing, so pasting several characters at once skips
                    // the lookup.
                    if (!newValue.equals("") && newValue.length() == 1) {
                        try {
                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchTipoVinoAnagrafica.fxml"));

                            Stage stage = new Stage();
                            stage.setMaximized(false);
                            stage.setTitle("TipoVino");
                            stage.setScene(new Scene(loader.load()));
                            SearchTipoVinoAnagraficaController controller = loader.<SearchTipoVinoAnagraficaController>getController();
                            // The typed character is handed over before showAndWait, so the lookup
                            // starts from it.
                            controller.setSearch(newValue);

                            // APPLICATION_MODAL together with showAndWait blocks this listener
                            // until the lookup closes. The code is therefore read only after the
                            // user has chosen or cancelled.
                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);
                            stage.showAndWait();

                            // An empty code leaves the single typed character in the field. A
                            // chosen code replaces it, and that setText fires this listener again
                            // with the new text.
                            String codice = controller.getCodice();
                            controller.getDesString();
                            if (!codice.equals("")) {
                                editText_codice.setText(codice);
                            }
                        } catch (IOException ex) {
                            // If the lookup FXML fails to load, an alert shows the exception and
                            // the field keeps its text.
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                }
            });

            // the vintage year is limited to 4 characters
            editText_annata.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    // Truncating calls setText, which re-enters this listener with four characters
                    // and stops there. For example, pasting "20190" leaves "2019".
                    if (editText_annata.getText().length() > 4) {
                        editText_annata.setText(editText_annata.getText().substring(0, 4));
                    }
                }
            });
            
            // Any group injected from FXML is discarded. Which button starts selected is then
            // decided by setOperazione, which selects chk_tutto only in registry mode.
            groupStatoFisico = new ToggleGroup();
            chk_imbo.setToggleGroup(groupStatoFisico);
             chk_sfuso.setToggleGroup(groupStatoFisico);
              chk_tutto.setToggleGroup(groupStatoFisico);

        } catch (IOException ex) {
            // Reached only when constructing Utility fails.
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Search. Registry mode runs reportAnag with precancellato 0, which hides deleted records
     * unless a code is given. Every other mode runs reportTabMovimenti.
     */
    @FXML
    private void btnRicerca(ActionEvent event) throws IOException, JSONException {

        if (operazione.equals("AnagTipoVino")) {
            reportAnag("ricerca", 0);
        } else {
            reportTabMovimenti("ricerca");
        }

    }

    /**
     * Print. Registry mode passes precancellato 1, so deleted records are included. Other modes
     * print the movement report named after operazione.
     */
    @FXML
    private void btnStampa(ActionEvent event) throws IOException, JSONException {
        if (operazione.equals("AnagTipoVino")) {
            reportAnag("stampa", 1);
        } else {
            reportTabMovimenti("stampa");
        }

    }

    /**
     * Reads the movement filters, builds the SQL for the current mode, and either runs it as a
     * search or sends it to a JRXML report. Dates come from LocalDate.toString in yyyy-MM-dd form,
     * matching the string comparisons in the query builders.
     */
    private void reportTabMovimenti(String flag) throws JSONException, IOException {
        String codice = "";
        String data_da = "";
        String data_a = "";
        String annata = "";
        String sigla = "";
        String serie = "";
        String numero = "";
        String progressivo = "";

        // Each text is passed as typed, without trimming. The query builders escape them, and a
        // blank field adds no condition.
        codice = editText_codice.getText();  //prodotto
        annata = editText_annata.getText();
        LocalDate dadate = dtp_da.getValue();
        LocalDate adate = dtp_a.getValue();
        sigla = editText_sigla.getText();
        serie = editText_serie.getText();
        numero = editText_numero.getText();
        progressivo = editText_progressivo.getText();

        // A cleared picker returns null, which becomes "" here so the builders substitute their
        // default bounds.
        if (dadate != null) {
            data_da = dadate.toString();
        }
        if (adate != null) {
            data_a = adate.toString();
        }
        List<String> strSQL = new ArrayList<>();
        List<String> tipoSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String stringa = "";
        String strJson = "";
        // Search path: exactly one select is sent, so tipoSQL, strSQL and lastID each hold one
        // entry for it, and that lastID entry is false.
        if (flag.equals("ricerca")) {

            lastID = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            
            lastID.add(false);
            // Two-character codes such as "FR" use stampaMovimenti. Longer codes such as "CASD"
            // use stampaMovimentiDocx, which also reads the four document fields.
            if (operazione.length() == 2) {
                stringa = stampaMovimenti(data_a, data_da, codice, annata, operazione);
            } else {
                stringa = stampaMovimentiDocx(data_a, data_da, codice, annata, operazione,sigla,serie,numero,progressivo);
            }
            strSQL.add(stringa);
            tipoSQL.add("select");
            strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            // The request is the literal "dbInteraction#@" followed by the JSON. The reply is
            // either result data or text containing "#ERR:".
            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            // On failure, the reply already contains "#ERR:" and is prefixed again. The method
            // returns before stage.close, so the window stays open. On success, control falls
            // through and the window closes.
            if (data_select.contains("#ERR:")) {
                retJSON = "#ERR:" + data_select;
                return;
            } else {
                retJSON = data_select;
            }
            
            
        } else {

            String nomeFile = "";
            List<String> key = null;
            List<String> value = null;
            int tipoFile = 0;
            String nomeFileJRXML = "";
            String resp = "";

            // Print chooses among three builders. Two-character codes use stampaMovimenti, DocDup
            // uses stampaDocDup, and every other longer code uses stampaMovimentiDocx.
            if (operazione.length() == 2) {
                stringa = stampaMovimenti(data_a, data_da, codice, annata, operazione);
            } else {
                if (operazione.equals("DocDup")) {
                    stringa = stampaDocDup(data_a, data_da, sigla);
                } else {
                    stringa = stampaMovimentiDocx(data_a, data_da, codice, annata, operazione,sigla,serie,numero,progressivo);
                }
            }

            // key and value are parallel lists. Position 0 pairs QUERY with the SQL text, followed
            // by AZIENDA, SOTTO_AZ, ICQRF and COD_COMMITTENTE with the tenant values. The order
            // must stay the same in both lists.
            key = new ArrayList<>();
            value = new ArrayList<>();
            tipoFile = 0;
            nomeFileJRXML = "";
            key.add("QUERY");

            key.add("AZIENDA");
            key.add("SOTTO_AZ");
            key.add("ICQRF");
            key.add("COD_COMMITTENTE");

            value.add(stringa);
            value.add(FXMLDocumentController.GLOBAL_AZIENDA);
            value.add(FXMLDocumentController.GLOBAL_SOTTOAZZ);
            value.add(FXMLDocumentController.GLOBAL_ICQRF);
            value.add(FXMLDocumentController.GLOBAL_CODCOMM);

            tipoFile = 1;
            // The report name follows the mode: "CASD" gives movimenti_casd.jrxml and "DocDup"
            // gives movimenti_docdup.jrxml. Each printable mode therefore relies on a report with
            // that name.
            nomeFileJRXML = "movimenti_" + operazione.toLowerCase() + ".jrxml";
            resp = jasperReport.JSONjr(nomeFileJRXML, key, value, tipoFile);
            // The server replies with the name of the produced file, which downloadFileTemp then
            // fetches. A reply containing "#ERR:" is shown as an alert instead.
            nomeFile = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "JasperReport#@" + resp);
            if (!nomeFile.contains("#ERR:")) {
                util.downloadFileTemp(nomeFile);
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", nomeFile);
            }

        }
        // Reached after a successful search and after every print attempt, including a failed one.
        Stage stage = (Stage) editText_codice.getScene().getWindow();
        stage.close();
    }

    /**
     * Builds the document-oriented movement query used for codes longer than two characters. The
     * inner select joins each operation to its movements, to the wine-type registry on code plus
     * the four tenant keys, and to the SIAN code table. The !ISNULL(b.id) condition drops
     * operations that have no movements, and the outer GROUP BY id keeps one row per operation.
     * Example: "USSD" with sigla "DT" adds the mx_doc_sigla condition inside the derived table.
     */
    private String stampaMovimentiDocx(String a_data, String da_data, String prodotto, String annata, String cod_oper,String sigla ,String serie,String numero,String progressivo) {
        // num_doc joins serie and numero with "/" only when numero is not 0. So serie 2 and numero
        // 15 give "2/15", while numero 0 gives ''. Only operations whose tipo_oper is NULL or
        // empty qualify.
        String stringa = "SELECT id,data_oper, cod_oper,numero,serie, sigla, cod_tipo_vino, descrizione, progressivo FROM ( SELECT @idmov := b.id AS id_movimento, a.data_oper AS data_oper, d.sian_cod_oper AS cod_oper, a.azienda AS azienda, a.sotto_az AS sotto_az, a.icqrf AS icqrf, a.cod_committente AS cod_committente,a.id, a.data_oper AS data_doc_mx, a.tipo_oper,a.mx_doc_ser AS serie,mx_doc_num AS numero, a.mx_doc_sigla AS sigla, IF(a.mx_doc_num <> 0, CONCAT(CAST(a.mx_doc_ser AS CHAR(50)), '/', CAST(a.mx_doc_num AS CHAR(50))), '') AS num_doc, b.cod_tipo_vino AS cod_tipo_vino, c.descrizione AS descrizione, a.invio_sian_id AS progressivo FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON a.id = b.id_oper LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND b.azienda=c.azienda AND b.sotto_az=c.sotto_az AND b.icqrf=c.icqrf AND b.cod_committente=c.cod_committente LEFT JOIN gen_t_oper_sian AS d ON a.cod_oper = d.tipo_oper WHERE (ISNULL(a.tipo_oper) OR a.tipo_oper='') AND !ISNULL(b.id) AND d.sian_cod_oper='" + cod_oper + "' "
                + "AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                + "AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";

        // An empty start date becomes the fixed lower bound written here, and an empty end date
        // becomes today, so the range is always closed. Both bounds are inclusive.
        if (da_data.equals("")) {
            da_data = "2017-01-01";
        }
        if (a_data.equals("")) {
            a_data = LocalDate.now().toString();
        }
        stringa += " AND (a.data_oper >= '" + da_data + "' AND a.data_oper <= '" + a_data + "') ";

        // Each optional filter is appended only when its field is non-blank, and its value passes
        // through escapeSql. All of these filters must stay before the closing parenthesis added
        // below, because they refer to the inner aliases a, b, c and d.
        if (!prodotto.equals("")) {
            stringa += "AND b.cod_tipo_vino = '" + escapeSql(prodotto) + "' ";
        }
        if (!annata.equals("")) {
            stringa += "AND c.sian_annata = '" + escapeSql(annata) + "' ";
        }
        if (!cod_oper.equals("")) {
            stringa += "AND d.sian_cod_oper = '" + cod_oper + "' ";
        }
        if (!sigla.equals("")) {
            stringa += "AND a.mx_doc_sigla='" + escapeSql(sigla) + "' ";
        }
        if (!serie.equals("")) {
            stringa += "AND a.mx_doc_ser='" + escapeSql(serie) +  "' ";
        }
        if (!numero.equals("")) {
            stringa += "AND a.mx_doc_num='" + escapeSql(numero) +  "' ";
        }
        if (!progressivo.equals("")) {
            stringa += "AND a.invio_sian_id='" + escapeSql(progressivo) +  "' ";
        }
        
        // Closes the derived table x. Operations are returned in ascending date order.
        stringa += ") AS x GROUP BY id  ORDER BY data_oper ";
        return stringa;
    }
    
    /**
     * Lists document numbers used by more than one operation. Operations with SIAN code CASD or
     * USSD are grouped by sigla, serie and numero, and HAVING conto>1 keeps only repeated
     * combinations. For example, two operations both numbered DT 1/40 produce one row with conto
     * 2. Operations with tipo_oper 'C' and sigle CL and SL are excluded.
     */
    private String stampaDocDup(String a_data, String da_data, String sigla) {
        String stringa = "SELECT COUNT(a.id) AS conto,a.id,a.azienda,a.sotto_az,a.icqrf,a.cod_committente,a.data_oper AS data_oper,a.mx_doc_sigla AS sigla_documento,a.mx_doc_ser AS serie_documento,a.mx_doc_num AS numero_documento,a.mx_doc_clifor AS clifor_documento,v.sian_cod_oper AS cod_oper,a.tipo_oper FROM c_operazioni AS a "
                + "LEFT JOIN gen_t_oper_sian AS v ON a.cod_oper=v.tipo_oper "
                + "WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                + "AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                + "AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' "
                + "AND (a.tipo_oper<>'C' OR ISNULL(a.tipo_oper)) "
                + "AND (v.sian_cod_oper='CASD' OR v.sian_cod_oper='USSD' ) "
                + "AND (a.mx_doc_sigla<>'CL' AND a.mx_doc_sigla<>'SL')";
        // Uses the same date defaults as the other builders: an empty start gets the fixed lower
        // bound, and an empty end gets today.
        if (da_data.equals("")) {
            da_data = "2017-01-01";
        }
        if (a_data.equals("")) {
            a_data = LocalDate.now().toString();
        }
        stringa += " AND (a.data_oper >= '" + da_data + "' AND a.data_oper <= '" + a_data + "')   ";
        // A given sigla narrows the check to that sigla. Without one, operations with a blank
        // sigla are left out, so blank numbers are never grouped together as duplicates.
        if (!sigla.equals("")) {
            stringa += "AND a.mx_doc_sigla='" + escapeSql(sigla) + "' ";
        } else {
            stringa += "AND a.mx_doc_sigla<>'' ";
        }
        // Grouping and ordering use the same three columns, so repeated numbers come out sorted by
        // sigla, serie and numero.
        stringa += "GROUP BY a.mx_doc_sigla,a.mx_doc_ser,a.mx_doc_num HAVING conto>1 ORDER BY a.mx_doc_sigla,a.mx_doc_ser,a.mx_doc_num";
        return stringa;
    }

    /**
     * Builds the movement query for two-character codes, in one of two shapes chosen by the code.
     * VE, SR, AQ, CA and AU give one row per operation, with SUM(b.litri) over its movements,
     * newest first. Every other code gives one row per movement with wine-type details, IDO data
     * and lots, oldest first.
     */
    private String stampaMovimenti(String a_data, String da_data, String prodotto, String annata, String cod_oper) {
        String stringa = "";
        if (cod_oper.equals("VE") || cod_oper.equals("SR") || cod_oper.equals("AQ") || cod_oper.equals("CA") || cod_oper.equals("AU")) {

            // Matches on the internal a.cod_oper but returns the mapped j.sian_cod_oper as
            // cod_oper. Only operations with a blank or NULL tipo_oper qualify.
            stringa = "SELECT a.invio_sian_id,j.sian_cod_oper AS cod_oper,a.id,a.data_oper,a.icqrf,a.azienda,a.sotto_az,b.qta,a.mx_doc_sigla,mx_doc_ser,mx_doc_num,SUM(b.litri) AS litri,a.mx_doc_ser FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON a.id=b.id_oper LEFT JOIN gen_t_oper_sian AS j ON a.cod_oper=j.tipo_oper WHERE (a.cod_oper='" + cod_oper + "' OR a.cod_oper='" + cod_oper + "') AND (a.tipo_oper='' OR a.tipo_oper IS NULL) "
                    + "AND a.azienda= '" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                    + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                    + "AND a.sotto_az= '" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                    + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";
            // Only the product code filters this shape; the annata argument is not applied here.
            if (!prodotto.equals("")) {
                stringa += "AND b.cod_tipo_vino='" + escapeSql(prodotto) + "' ";
            }
            if (da_data.equals("")) {
                da_data = "2017-01-01";
            }
            if (a_data.equals("")) {
                a_data = LocalDate.now().toString();
            }
            stringa += " AND (a.data_oper >= '" + da_data + "' AND a.data_oper <= '" + a_data + "') ";

            // GROUP BY a.id collapses the movements of one operation, so litri is their total.
            // Operations without movements still appear through the LEFT JOIN, with NULL litri.
            // The descending id breaks ties between operations on the same date.
            stringa += "GROUP BY a.id ORDER BY a.data_oper DESC,a.id DESC";

        } else {
            // @idmov takes b.id on each row, and the lot subquery reads it back. So lotti lists
            // that movement's lot codes joined by '|', for example "7|9", or '' when there are
            // none. A data_ido of '0000-00-00' is returned as NULL.
            stringa = "SELECT id,data_oper, cod_oper, sigla, num_doc, cod_tipo_vino, descrizione, annata, num_prot_ido, ente_cert, data_ido, confez, lotti, qta,progressivo FROM ( SELECT @idmov := b.id AS id_movimento, a.data_oper AS data_oper, d.sian_cod_oper AS cod_oper, a.azienda AS azienda, a.sotto_az AS sotto_az, a.icqrf AS icqrf, a.cod_committente AS cod_committente,a.id, a.data_oper AS data_doc_mx, a.tipo_oper, a.mx_doc_sigla AS sigla, IF(a.mx_doc_num <> 0, CONCAT(CAST(a.mx_doc_ser AS CHAR(50)), '/', CAST(a.mx_doc_num AS CHAR(50))), '') AS num_doc, b.cod_tipo_vino AS cod_tipo_vino, c.descrizione AS descrizione, c.sian_annata AS annata, if(b.data_ido = '0000-00-00', NULL, b.data_ido) AS data_ido, b.num_prot_ido AS num_prot_ido, b.ente_cert AS ente_cert,b.confez AS confez, IFNULL((SELECT GROUP_CONCAT(CAST(y.cod_lotto AS CHAR) SEPARATOR '|') FROM c_movimenti_lotti AS y WHERE y.id_mov = @idmov GROUP BY y.id_mov),'') AS lotti, b.volume AS volume_nominale, b.qta AS qta, a.invio_sian_id AS progressivo FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON a.id = b.id_oper LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND b.azienda=c.azienda AND b.sotto_az=c.sotto_az AND b.icqrf=c.icqrf AND b.cod_committente=c.cod_committente LEFT JOIN gen_t_oper_sian AS d ON a.cod_oper = d.tipo_oper WHERE (ISNULL(a.tipo_oper) OR a.tipo_oper='') AND !ISNULL(b.id)AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                    + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                    + "AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                    + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";

            // Missing bounds become the fixed start date and today, as in the other builders.
            if (da_data.equals("")) {
                da_data = "2017-01-01";
            }
            if (a_data.equals("")) {
                a_data = LocalDate.now().toString();
            }
            stringa += " AND (a.data_oper >= '" + da_data + "' AND a.data_oper <= '" + a_data + "') ";

            if (!prodotto.equals("")) {
                stringa += "AND b.cod_tipo_vino = '" + escapeSql(prodotto) + "' ";
            }
            // annata is matched against the registry column c.sian_annata. When it is set,
            // movements whose wine type has no registry row are dropped, because their c columns
            // are NULL.
            if (!annata.equals("")) {
                stringa += "AND c.sian_annata = '" + escapeSql(annata) + "' ";
            }
            // Here the code is compared with the internal a.cod_oper, whereas stampaMovimentiDocx
            // compares d.sian_cod_oper.
            if (!cod_oper.equals("")) {
                stringa += "AND a.cod_oper = '" + cod_oper + "' ";
            }
            // There is no outer grouping, so an operation with three movements yields three rows.
            stringa += ") AS x ORDER BY data_oper ";
        }
        return stringa;
    }

    /**
     * Queries the wine-type registry with the registry filters. It then either stores the reply as
     * the search result or sends the same SQL text to the catalogue report. precancellato is 0 for
     * search and 1 for print, and only print selects the protocol and IDO columns.
     */
    private void reportAnag(String flag, int precancellato) throws JSONException, IOException {

        String codice = editText_codice.getText();  //prodotto
        // Only the artmx code is trimmed. It is later matched with LIKE, so "12" finds any linked
        // code that contains 12.
        String cod_mx_art = editText_artmx.getText().trim();
        String cat_prodotto = editText_cod_categoria.getText();
        String classificazione = editText_classificazione.getText();
        String atto_certificato = editText_atto_certificato.getText();
        String annata = editText_annata.getText();
        editText_sigla.getText();
        editText_serie.getText();
        editText_numero.getText();
        editText_progressivo.getText();
        
        String cod_stato_fisico="";
        // The first selected button wins. With none selected, no physical-state condition is
        // added. Example: chk_sfuso gives "AND a.sian_cod_stato_fisico = '1' ".
        if(chk_imbo.isSelected()){
           cod_stato_fisico="<> '1'"; 
        }else if(chk_sfuso.isSelected()){
           cod_stato_fisico="= '1'"; 
        }else if(chk_tutto.isSelected()){
            cod_stato_fisico="";
        }
       
        
        LocalDate a_data = dtp_a.getValue();
        LocalDate da_data = dtp_da.getValue();
        List<String> strSQL = new ArrayList<>();
        List<String> tipoSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        // One false lastID entry for the single select statement, as in reportTabMovimenti.
        lastID.add(false);
        String stringa ="";
        
        // DISTINCT collapses the copies of a registry row that the LEFT JOIN to c_movimenti
        // produces, one per movement, as long as the selected columns are identical.
        stringa = "SELECT DISTINCT a.id AS ID, a.cancellato,a.codice AS codice, a.descrizione AS descrizione, IFNULL(c.codice,'') AS mexal, sian_cat_prodotto AS categoria, sian_classificazione AS classificazione, sian_atto_certificato AS atto_certificato, sian_cod_stato_fisico AS stato_fisico, sian_colore AS colore, sian_biologico AS biologico, sian_codice_dop_igp AS codice_dop_igp, sian_cod_sottozona AS sottozona, sian_cod_vigna AS vigna, sian_menzioni AS menzione,  ";
        // Print adds protocollo and data_ido, with the zero date turned into NULL. If these values
        // differ between joined rows, DISTINCT keeps each variant, so a wine type can appear on
        // more than one row.
        if(flag.equals("stampa")){
            stringa+="IFNULL(num_prot_ido,'') AS protocollo, IF(data_ido = '0000-00-00', NULL, data_ido) AS data_ido, ";
        }
        stringa+="sian_cod_ebac AS ebacchus, sian_annata AS annata, sian_annata_percentuale AS perc_annata, sian_varieta AS varieta, sian_perc_varieta AS perc_varieta, sian_origine_uve AS origine_uve, sian_paese AS provenienza, sian_paese_provenienza AS paesi_provenienza, sian_cod_zona_viticola AS zona_viticola, sian_pratiche_eno AS pratiche_enologiche, sian_cod_partita_gg_inv AS codice_partita, sian_massa_volumica AS massa_volumica, a.cod_committente AS cod_committente FROM gen_tipo_vino_ana AS a "
                + "LEFT JOIN c_movimenti AS b ON a.codice = b.cod_tipo_vino AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf AND a.cod_committente = b.cod_committente "
                + "LEFT JOIN gen_tipo_vino_ana_mx AS c ON a.id = c.id_tipo_vino_ana AND a.azienda = c.azienda AND a.sotto_az = c.sotto_az AND a.icqrf = c.icqrf AND a.cod_committente = c.cod_committente "
                + "WHERE a.azienda = '"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                + "AND a.sotto_az = '"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                + "AND a.icqrf = '"+FXMLDocumentController.GLOBAL_ICQRF+"' "
                + "AND a.cod_committente = '"+FXMLDocumentController.GLOBAL_CODCOMM+"' ";
        
              
        // An exact code also disables the cancellato filter below, so a deleted wine type can
        // still be found by its code.
        if (!codice.equals("")) {
            stringa += "AND a.codice='" + escapeSql(codice) + "' ";
        }
        
        if (!cod_mx_art.equals("")) {
            // Wildcards sit on both sides of the value. A registry row without a linked artmx
            // record has c.codice NULL, so it is excluded whenever this filter is set.
            stringa += " AND c.codice LIKE '%" + escapeSql(cod_mx_art) + "%' ";
        }
        if (!cat_prodotto.equals("")) {
            stringa += "AND a.sian_cat_prodotto='" + escapeSql(cat_prodotto) + "' ";
        }
        if (!classificazione.equals("")) {
            stringa += "AND a.sian_classificazione='" + escapeSql(classificazione) + "' ";
        }
        if (!atto_certificato.equals("")) {
            stringa += "AND a.sian_atto_certificato='" + escapeSql(atto_certificato) + "' ";
        }
        // cod_stato_fisico already carries its operator and quoted value, so it is appended as it
        // stands.
        if (!cod_stato_fisico.equals("")) {
            stringa += "AND a.sian_cod_stato_fisico " + cod_stato_fisico + " ";
        }
        if (!annata.equals("")) {
            stringa += "AND a.sian_annata='" + escapeSql(annata) + "' ";
        }
        // A search with no code shows only cancellato=0 rows. A print, or a search for a specific
        // code, includes deleted rows.
        if(precancellato==0 && codice.equals("")){
           stringa+="AND a.cancellato=0 "; 
        }
        stringa+="ORDER BY codice"; 
        strSQL.add(stringa);
        tipoSQL.add("select");

        // Uses the same JSON wrapper and "dbInteraction#@" request as the movement search.
        String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

        // Print still runs the select first and requests the report only when that succeeds. On
        // the print path data_select is not copied into retJSON.
        if (!data_select.contains("#ERR:")) {
            if (flag.equals("ricerca")) {
                retJSON = data_select;
            }
            else{
                
            String nomeFile = "";
            List<String> key = null;
            List<String> value = null;
            int tipoFile = 0;
            String nomeFileJRXML = "";
            String resp = "";

            // Same parameter layout as the movement print: QUERY first, then the four tenant
            // values in matching positions.
            key = new ArrayList<>();
            value = new ArrayList<>();
            tipoFile = 0;
            nomeFileJRXML = "";
            key.add("QUERY");

            key.add("AZIENDA");
            key.add("SOTTO_AZ");
            key.add("ICQRF");
            key.add("COD_COMMITTENTE");

            value.add(stringa);
            value.add(FXMLDocumentController.GLOBAL_AZIENDA);
            value.add(FXMLDocumentController.GLOBAL_SOTTOAZZ);
            value.add(FXMLDocumentController.GLOBAL_ICQRF);
            value.add(FXMLDocumentController.GLOBAL_CODCOMM);

            // The catalogue uses tipoFile 2, where the movement print passes 1.
            tipoFile = 2;
            nomeFileJRXML = "catalogo.jrxml";
            resp = jasperReport.JSONjr(nomeFileJRXML, key, value, tipoFile);
            nomeFile = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "JasperReport#@"+resp);
            // The download is done here directly rather than through downloadFileTemp. Only the
            // file name of the server path is kept, and the file is stored in a temp folder under
            // the working directory. Example: a reply ending in out/cat01 is saved as user.dir,
            // then "temp", then cat01, joined by the separator returned from util.getPathSO().
            if (!nomeFile.contains("#ERR:")) {
                String br = util.getPathSO();
                final String workingDir = System.getProperty("user.dir");
                Path p = Paths.get(nomeFile);
                String fileName = p.getFileName().toString();
                String pathToSave = workingDir + br + "temp" + br + fileName;

                // Returns whether the download succeeded. The outcome is reported as a toast
                // rather than an alert.
                boolean ret = sk1Comm.Sk1fileDownloadRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "file_download#@" + nomeFile, pathToSave);

                if (ret) {

                    toast.startToast("Creato File " + pathToSave, "SUCCESSO", "SUCCESSO");
                    // The file is opened on a new thread, so Desktop.open does not hold up the
                    // JavaFX thread, and the window closes below without waiting for it. Without
                    // desktop support the file is only saved.
                    if (Desktop.isDesktopSupported()) {

                        new Thread(() -> {
                        try {
                            File myFile = new File(pathToSave);
                            Desktop.getDesktop().open(myFile);
                        } catch (IOException ex) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                        }).start();
                    }
                } else {
                    toast.startToast("Errore in creazione file ", "ERRORE", "ERRORE");
                }

            }
        }
          
        } else {
            // A failed query stores the prefixed reply and still closes the window, unlike a
            // failed movement search.
            retJSON = "#ERR:" + data_select;
        }
        Stage stage = (Stage) editText_codice.getScene().getWindow();
        stage.close();
    }

    /**
     * Doubles backslashes, then single quotes, so the value cannot end its quoted SQL literal
     * early. For example, d'oro becomes d''oro and a\b becomes a\\b. A null argument throws
     * NullPointerException.
     */
    private static String escapeSql(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Meant to be read once the dialog has closed; retJSON describes the possible values.
     */
    public String getResult() {
        return retJSON;
    }

    /**
     * Stores the mode and adapts the form to it, so it must run after FXML injection.
     * setManaged(false) also takes a node out of layout, so it leaves no gap, whereas
     * setVisible(false) alone keeps its space. Only the artmx input and the four document inputs
     * get both. A value with no matching case only sets operazione and leaves the controls as the
     * FXML defined them.
     */
    public void setOperazione(String val) {

        operazione = val;
        
        switch (val) {
            //ANAGRAFICHE
            case "AnagTipoVino":
                // Registry mode. Dates are hidden, the registry filters and the radio buttons are
                // shown, and the document inputs are taken out of layout. Selecting chk_tutto
                // makes the default "no physical-state condition".
                btnStampa.setVisible(true);
                dtp_a.setVisible(false);
                dtp_da.setVisible(false);
                label_a_data.setVisible(false);
                label_da_data.setVisible(false);
                editText_codice.setVisible(true);
                editText_artmx.setVisible(true);
                label_artmx.setVisible(true);
                label_artmx.setManaged(true);
                editText_artmx.setManaged(true);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(true);
                editText_classificazione.setVisible(true);
                editText_atto_certificato.setVisible(true);
                editText_annata.setVisible(true);
                label_cod_categoria.setVisible(true);
                label_classificazione.setVisible(true);
                label_atto_certificato.setVisible(true);
                label_annata.setVisible(true);
                chk_imbo.setVisible(true);
                chk_sfuso.setVisible(true);
                chk_tutto.setVisible(true);
                chk_tutto.setSelected(true);
                break;
            //OPERAZIONE
            case "AC":

                // Two-character mode with dates only. AC is outside the summed-litri list, so both
                // actions use the per-movement query filtered by a.cod_oper='AC'. Print uses
                // movimenti_ac.jrxml.
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                break;
                
            // Only the dates and the sigla stay visible. Print uses stampaDocDup with
            // movimenti_docdup.jrxml. This is the one mode that hides btnOk.
            case "DocDup":
            dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                btnOk.setVisible(false);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                label_sigla.setVisible(true);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                editText_sigla.setManaged(true);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(true);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                break;
            //DOCUMENTI MOVIMENTO  
            case "CASD":

                // Dates plus all four document inputs with their labels. CASD is longer than two
                // characters, so both actions use stampaMovimentiDocx filtered by
                // d.sian_cod_oper='CASD'.
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                label_sigla.setVisible(true);
                label_serie.setVisible(true);
                label_numero.setVisible(true);
                label_progressivo.setVisible(true);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                editText_sigla.setManaged(true);
                editText_serie.setManaged(true);
                editText_numero.setManaged(true);
                editText_progressivo.setManaged(true);
                editText_sigla.setVisible(true);
                editText_serie.setVisible(true);
                editText_numero.setVisible(true);
                editText_progressivo.setVisible(true);
                break;
                
            // Same layout as CASD. Queries filter d.sian_cod_oper='USSD', and print uses
            // movimenti_ussd.jrxml.
            case "USSD":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(true);
                editText_serie.setManaged(true);
                editText_numero.setManaged(true);
                editText_progressivo.setManaged(true);
                editText_sigla.setVisible(true);
                editText_serie.setVisible(true);
                editText_numero.setVisible(true);
                editText_progressivo.setVisible(true);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(true);
                label_serie.setVisible(true);
                label_numero.setVisible(true);
                label_progressivo.setVisible(true);
                break;
                
            // Same layout as CASD. Being four characters long, AUCO goes through
            // stampaMovimentiDocx, and print uses movimenti_auco.jrxml.
            case "AUCO":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(true);
                editText_serie.setManaged(true);
                editText_numero.setManaged(true);
                editText_progressivo.setManaged(true);
                editText_sigla.setVisible(true);
                editText_serie.setVisible(true);
                editText_numero.setVisible(true);
                editText_progressivo.setVisible(true);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(true);
                label_serie.setVisible(true);
                label_numero.setVisible(true);
                label_progressivo.setVisible(true);
                break;

            // Dates-only layout. As a two-character code outside the summed-litri list, FR returns
            // one row per movement with lots, printed through movimenti_fr.jrxml.
            case "FR":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

            // Same dates-only layout as FR. Filters a.cod_oper='SB', and the report is
            // movimenti_sb.jrxml.
            case "SB":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

            // Same dates-only layout as FR. Filters a.cod_oper='SP', and the report is
            // movimenti_sp.jrxml.
            case "SP":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

            // Same dates-only layout as FR. Filters a.cod_oper='SC', and the report is
            // movimenti_sc.jrxml.
            case "SC":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;
                
            // Same dates-only layout as FR. Filters a.cod_oper='FG', and the report is
            // movimenti_fg.jrxml.
            case "FG":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                 label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

            // Same dates-only layout as FR. Filters a.cod_oper='IM', and the report is
            // movimenti_im.jrxml.
            case "IM":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                break;

            // Same dates-only layout as FR. Filters a.cod_oper='EV', and the report is
            // movimenti_ev.jrxml.
            case "EV":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

            // The dates are hidden too, so the user cannot change the pickers. The query uses
            // whatever value they hold, and a null value gives the full range from the fixed start
            // to today.
            case "GI":
                dtp_a.setVisible(false);
                dtp_da.setVisible(false);
                btnStampa.setVisible(true);
                label_a_data.setVisible(false);
                label_da_data.setVisible(false);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

            // Same dates-only layout as FR. Filters a.cod_oper='CE', and the report is
            // movimenti_ce.jrxml.
            case "CE":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                 label_progressivo.setVisible(false);
                break;

            // Dates hidden, as for GI. The pickers' current values, or the default range when
            // null, still bound the TA query.
            case "TA":
                dtp_a.setVisible(false);
                dtp_da.setVisible(false);
                btnStampa.setVisible(true);
                label_a_data.setVisible(false);
                label_da_data.setVisible(false);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

            // Dates hidden, as for GI and TA. The report is movimenti_tr.jrxml.
            case "TR":
                dtp_a.setVisible(false);
                dtp_da.setVisible(false);
                btnStampa.setVisible(true);
                label_a_data.setVisible(false);
                label_da_data.setVisible(false);

                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

            // Same dates-only layout as FR. Filters a.cod_oper='DR', and the report is
            // movimenti_dr.jrxml.
            case "DR":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                break;

            // Same dates-only layout as FR. Filters a.cod_oper='PE', and the report is
            // movimenti_pe.jrxml.
            case "PE":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

            // Same dates-only layout as FR. Filters a.cod_oper='SF', and the report is
            // movimenti_sf.jrxml.
            case "SF":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

            // Same dates-only layout as FR. Filters a.cod_oper='AA', and the report is
            // movimenti_aa.jrxml.
            case "AA":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

            // Same dates-only layout as FR. Filters a.cod_oper='DI', and the report is
            // movimenti_di.jrxml.
            case "DI":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                chk_tutto.setSelected(false);
                break;

            // Same dates-only layout as FR. Filters a.cod_oper='PI', and the report is
            // movimenti_pi.jrxml.
            case "PI":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

            // Same dates-only layout as FR. Filters a.cod_oper='SV', and the report is
            // movimenti_sv.jrxml.
            case "SV":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

            // Same dates-only layout as FR. Filters a.cod_oper='AR', and the report is
            // movimenti_ar.jrxml.
            case "AR":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

            // Same dates-only layout as FR. Filters a.cod_oper='AD', and the report is
            // movimenti_ad.jrxml.
            case "AD":
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

            case "DE":
              
                // Same dates-only layout as FR. Filters a.cod_oper='DE', and the report is
                // movimenti_de.jrxml.
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                 label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                break;

            case "DO":
                // Same dates-only layout as FR. Filters a.cod_oper='DO', and the report is
                // movimenti_do.jrxml.
                dtp_a.setVisible(true);
                dtp_da.setVisible(true);
                btnStampa.setVisible(true);
                label_a_data.setVisible(true);
                label_da_data.setVisible(true);
                label_artmx.setVisible(false);
                editText_artmx.setVisible(false);
                label_artmx.setManaged(false);
                editText_artmx.setManaged(false);
                editText_sigla.setManaged(false);
                editText_serie.setManaged(false);
                editText_numero.setManaged(false);
                editText_progressivo.setManaged(false);
                editText_sigla.setVisible(false);
                editText_serie.setVisible(false);
                editText_numero.setVisible(false);
                editText_progressivo.setVisible(false);
                editText_cod_categoria.setVisible(false);
                editText_classificazione.setVisible(false);
                editText_atto_certificato.setVisible(false);
                editText_annata.setVisible(false);
                label_cod_categoria.setVisible(false);
                label_classificazione.setVisible(false);
                label_atto_certificato.setVisible(false);
                label_annata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_tutto.setSelected(false);
                label_sigla.setVisible(false);
                label_serie.setVisible(false);
                label_numero.setVisible(false);
                label_progressivo.setVisible(false);
                break;

        }
    }

}
