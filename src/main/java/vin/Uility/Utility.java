/*
 * Utility gathers helpers for the client's controllers: date conversion and rounding, input
 * limiters for text controls, JFoenix and JavaFX alert dialogs, files kept beside the running jar
 * (error log, config.properties), and queries against the server database. Each query is written
 * as SQL text, wrapped by makeStringJsonDB into a JSON "testata" envelope, prefixed with
 * "dbInteraction#@" and sent through Sk1SrvCommunicator to FXMLDocumentController.GLOBAL_IP and
 * GLOBAL_PORT. A reply containing "#ERR:" counts as failure; any other reply is parsed as a JSON
 * array of row objects keyed by column name. Most queries are scoped by the GLOBAL_AZIENDA,
 * GLOBAL_SOTTOAZZ, GLOBAL_ICQRF and GLOBAL_CODCOMM statics, so those must be set before any query
 * runs.
 */
package vin.Uility;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTextField;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.SystemUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CodiceDescrizione;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.controller.FXMLDocumentController;
import vin.controller.ToastFXMessages;

/**
 * Each instance holds its own communicator and JSON helper, plus the fields that
 * alertWindowConferma writes, so two callers sharing one instance also share that dialog state.
 */
public class Utility {

    /**
     * Used by most query methods here; getParameters and getGiacenzaProdotto go through the static
     * communicator and JSON helper on FXMLDocumentController instead.
     */
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();

    /**
     * Static, so every Utility shares one toast helper; it reports failed report downloads.
     */
    static ToastFXMessages toast = new ToastFXMessages();

    /**
     * The body is empty, but the declared IOException still forces every caller to handle or
     * rethrow it.
     */
    public Utility() throws IOException {

    }

    /**
     * Moves the current moment by mounth months through Calendar, then takes the local date in the
     * system default zone. Negative values go back in time. Calendar clamps the day to the target
     * month's length, so from day 31 of March, -1 lands on the last day of February.
     */
    public LocalDate getDateBeforeDate(int mounth) {
        LocalDate today = LocalDate.now();
        Date referenceDate = new Date();

        Calendar c = Calendar.getInstance();
        c.setTime(referenceDate);
        c.add(Calendar.MONTH, mounth);
        // A Date is an instant, so the zone chosen here decides which calendar day comes out near
        // midnight.
        ZoneId defaultZoneId = ZoneId.systemDefault();
        LocalDate dt = c.getTime().toInstant().atZone(defaultZoneId).toLocalDate();

        return dt;

    }

    /**
     * Truncates the text to its first maxLength characters whenever it grows longer. setText fires
     * the listener again, but the new length equals maxLength, so the second pass does nothing.
     * maxLength 0 empties the area. A negative maxLength makes substring throw.
     */
    public static void addTextLimiter(final TextArea tf, final int maxLength) {
        tf.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> ov, final String oldValue, final String newValue) {
                if (tf.getText().length() > maxLength) {
                    String s = tf.getText().substring(0, maxLength);
                    tf.setText(s);
                }
            }
        });
    }

    /**
     * Shows a non-modal JFoenix dialog over stack and returns at once. type is lower-cased before
     * comparison, so "ERRORE" and "errore" get the same red tint. A type other than the three
     * handled keeps the default background. A null type throws on toLowerCase.
     */
    public void alertWindow(StackPane stack, String body, String heading, String type) {
        JFXDialogLayout dialogLayout = new JFXDialogLayout();
        dialogLayout.setHeading(new Text(heading));
        dialogLayout.setBody(new Text(body));
        JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
        if (type.toLowerCase().equals("errore")) {
            dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");
        } else if (type.toLowerCase().equals("information")) {
            dialog.setStyle("-fx-background-color: rgba(251,254,0,0.5);");
        } else if (type.toLowerCase().equals("success")) {
            dialog.setStyle("-fx-background-color: rgba(0,163,87,0.5);");
        }

        // The single OK button only closes the dialog; nothing is reported back to the caller.
        JFXButton btn = new JFXButton("OK");
        btn.setStyle("-fx-font-weight: bold;");
        btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                dialog.close();
            }
        });
        // Hover gives a hand cursor, and leaving the button restores the default one.
        btn.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                ((Node) (event.getSource())).setCursor(Cursor.HAND);
            }
        });
        btn.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                ((Node) (event.getSource())).setCursor(Cursor.DEFAULT);
            }
        });
        dialogLayout.setActions(btn);
        dialog.setDialogContainer(stack);
        dialog.show();
    }

    /**
     * Shared state for alertWindowConferma: returnAlert holds the confirmation result, edit is the
     * field the user types into, and timer becomes 1 once either button has closed the dialog.
     */
    boolean returnAlert = false;
    JFXTextField edit;
    int timer = 0;

    /**
     * Builds a dialog that asks the user to type PROCEDI. It offers OK and ANNULLA buttons and
     * shows the dialog over stack. returnAlert is reset to false at the start of each call. Only
     * the OK handler can set it to true.
     */
    public boolean alertWindowConferma(StackPane stack, String heading) {

        returnAlert = false;
        JFXDialogLayout dialogLayout = new JFXDialogLayout();
        dialogLayout.setHeading(new Text(heading));
        Label txt = new Label("DIGITARE PROCEDI ");
        edit = new JFXTextField();

        HBox bodyBox = new HBox();
        bodyBox.getChildren().add(txt);
        bodyBox.getChildren().add(edit);
        bodyBox.setSpacing(5);
        bodyBox.setAlignment(Pos.CENTER);

        dialogLayout.setBody(bodyBox);
        JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
        dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");

        JFXButton btn = new JFXButton("OK");
        btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Surrounding spaces are trimmed, but the comparison is case-sensitive, so
                // "procedi" does not confirm.
                String res = edit.getText().trim();

                if (res.equals("PROCEDI")) {
                    returnAlert = true;
                }

                // Both buttons set timer to 1 before closing, so timer tells that the dialog was
                // answered, not how.
                timer = 1;
                dialog.close();

            }
        });

        JFXButton btn2 = new JFXButton("ANNULLA");
        btn2.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                timer = 1;
                dialog.close();

            }
        });

        btn.setPadding(new Insets(5));
        btn2.setPadding(new Insets(5));
        btn.setStyle("-fx-background-color: #00A65A;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");
        btn2.setStyle("-fx-background-color: #ACACAC;-fx-text-fill: #FFFFFF;-fx-font-weight: bold;-fx-font-size: 14px;");

        HBox actionsBox = new HBox();
        actionsBox.getChildren().add(btn);
        actionsBox.getChildren().add(btn2);
        actionsBox.setSpacing(5);

        dialogLayout.setActions(actionsBox);
        dialog.setDialogContainer(stack);
        dialog.show();

        return returnAlert;
    }

    /**
     * Returns the codes of other products in the current company scope that share prodotto's
     * codice_sian in sian_comparatore. prodotto itself is excluded. The list is empty on a "#ERR:"
     * reply or when nothing matches.
     */
    public List<String> getListaProdottiUgualiSIAN(String prodotto) throws JSONException {
        String data_json = "";

        List<String> res = new ArrayList<>();

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String> dati_testa = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";
        lastID.add(false);
        String data_oper = "";
        tipoSQL.add("select");
        // The query runs from the inside out: the innermost select finds prodotto's codice_sian,
        // the middle one collects every id_prodotto with that code, and the outer one maps those
        // ids back to codes, minus prodotto and limited to the four scope globals.
        strSQL.add("SELECT codice FROM gen_tipo_vino_ana WHERE id IN (SELECT id_prodotto FROM sian_comparatore WHERE codice_sian= (SELECT a.codice_sian FROM sian_comparatore AS a LEFT JOIN gen_tipo_vino_ana AS b ON a.id_prodotto=b.id WHERE b.codice='" + prodotto + "')) AND codice<>'" + prodotto + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
        List<Integer> lenghtBidimensionalArray = null;

        // lastID holds one entry for the one statement; makeStringJsonDB reads last_ID.get(i) for
        // every entry of tipoSQL, so a shorter list would throw.
        data_json = makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        String str_use = data_json;
        String func = "dbInteraction#@";
        // The wire format is the function name, the "#@" separator, then the JSON envelope.
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, func + str_use);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject obj = arrayJson.getJSONObject(i);
                res.add(obj.getString("codice"));
            }
        }
        return res;

    }

    /**
     * Expects slashes ("yyyy/MM/dd"). SimpleDateFormat is lenient by default, so month 13 rolls
     * into January of the next year. Text after the date is ignored.
     */
    public Date parseStringToDate(String string) throws ParseException {

        DateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
        Date date = format.parse(string);
        return date;
    }

    /**
     * Formats with dashes in the default time zone, the form that the SQL date comparisons in this
     * class use.
     */
    public String parseDateToStringEngland(Date today) {

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String reportDate = df.format(today);
        return reportDate;

    }

    /**
     * Returns a backslash on Windows and a forward slash everywhere else; the file-path builders
     * below join folder names with it.
     */
    public String getPathSO() {
        boolean isWindows = SystemUtils.IS_OS_WINDOWS;
        String br = "";
        if (isWindows) {
            br = "\\";
        } else {
            br = "/";
        }
        return br;
    }

    /**
     * Reads data_oper for operation id_oper and compares it with data, both parsed as yyyy-MM-dd.
     * It returns false on a "#ERR:" reply. If no row comes back, data_oper stays empty and parsing
     * it throws ParseException. If several rows come back, the last one wins.
     */
    public boolean checkIFSameDate(int id_oper, String data) throws JSONException, ParseException {
        boolean ret = false;

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String> dati_testa = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        lastID.add(false);
        String data_oper = "";
        tipoSQL.add("select");
        strSQL.add("SELECT data_oper FROM c_operazioni WHERE id=" + id_oper);
        List<Integer> lenghtBidimensionalArray = null;

        str = makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        String str_use = str;
        String func = "dbInteraction#@";
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, func + str_use);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject obj = arrayJson.getJSONObject(i);
                data_oper = obj.getString("data_oper");

            }

            // Both strings are compared as parsed Dates, not as text. parse stops after the
            // pattern, so a stored value with a time after the date still compares by its date
            // part.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date_nuova = sdf.parse(data);
            Date date_vecchia = sdf.parse(data_oper);

            if (date_nuova.equals(date_vecchia)) {
                ret = true;
            }

        }
        return ret;

    }

    /**
     * Appends to the list it is given and returns that same list; existing items are kept, so
     * calling it twice duplicates the entries. Each row becomes a CodiceDescrizione of codice and
     * descrizione.
     */
    public ObservableList<CodiceDescrizione> EsoneroDerogaComboBox(ObservableList<CodiceDescrizione> obs) throws JSONException {
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String> dati_testa = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT codice,descrizione FROM sian_t_causale_obbligo_deroga");
        List<Integer> lenghtBidimensionalArray = null;

        str = makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        String str_use = str;
        String func = "dbInteraction#@";
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, func + str_use);
        if (!data_select.contains("#ERR:")) {

            // The leading null gives the combo an empty first choice. It is added only when the
            // server reply has no error, so a failed request leaves obs unchanged.
            obs.add(null);

            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject obj = arrayJson.getJSONObject(i);
                String codice = obj.getString("codice");
                String valore2 = obj.getString("descrizione");
                obs.add(new CodiceDescrizione(codice, valore2));

            }
        }
        return obs;

    }

    /**
     * Reads gen_ini rows for the current company and sub-company into a raw HashMap. Recognised
     * codes with valore "1" map to true, and any other integer maps to false.
     * WBS_SHOW_LISTE_OPERAZIONI keeps its integer. Unrecognised codes are skipped, and codes
     * absent from the table are absent from the map, so get returns null for them.
     */
    public HashMap getParameters() throws FileNotFoundException, IOException, URISyntaxException, JSONException {
        HashMap list = new HashMap();
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String> dati_testa = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        boolean collegamento_mexal = false;
        boolean collegamento_imb_mexal = false;
        boolean invio_vasche_sian = false;
        boolean invio_lotti_sian = false;
        boolean produzione_mexal = false;
        boolean gestione_vasche = false;
        boolean kg_roundup = false;

        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT codice,valore FROM gen_ini WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "'");
        List<Integer> lenghtBidimensionalArray = null;

        str = makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        String str_use = str;
        String func = "dbInteraction#@";
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, func + str_use);
        // The "[]" test skips parsing when the server answers with an empty array. It is a
        // substring test, so any reply containing "[]" is skipped the same way.
        if (!data_select.contains("#ERR:") && !data_select.contains("[]")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject obj = arrayJson.getJSONObject(i);
                String codice = obj.getString("codice");
                String valored = obj.getString("valore");
                String h = "";
                // Integer.parseInt is applied to every recognised valore: "1" gives true, "0" or
                // "2" give false, and a non-numeric text throws NumberFormatException out of the
                // method.
                if (codice.equals("MEXAL_COLLEGAMENTO")) {
                    if (Integer.parseInt(valored) == 1) {
                        list.put("MEXAL_COLLEGAMENTO", true);
                    } else {
                        list.put("MEXAL_COLLEGAMENTO", false);
                    }
                } else if (codice.equals("MEXAL_COLLEGAMENTO_PRODOTTO_CONF")) {
                    if (Integer.parseInt(valored) == 1) {
                        list.put("MEXAL_COLLEGAMENTO_PRODOTTO_CONF", true);
                    } else {
                        list.put("MEXAL_COLLEGAMENTO_PRODOTTO_CONF", false);
                    }
                } else if (codice.equals("WBS_MEXAL_LOTTI")) {
                    if (Integer.parseInt(valored) == 1) {
                        list.put("WBS_MEXAL_LOTTI", true);
                    } else {
                        list.put("WBS_MEXAL_LOTTI", false);
                    }
                } else if (codice.equals("MEXAL_PRODUZIONE")) {
                    if (Integer.parseInt(valored) == 1) {
                        list.put("MEXAL_PRODUZIONE", true);
                    } else {
                        list.put("MEXAL_PRODUZIONE", false);
                    }
                } else if (codice.equals("SIAN_INVIO_VASI")) {
                    if (Integer.parseInt(valored) == 1) {
                        list.put("SIAN_INVIO_VASI", true);
                    } else {
                        list.put("SIAN_INVIO_VASI", false);
                    }
                } else if (codice.equals("SIAN_INVIO_LOTTI")) {
                    if (Integer.parseInt(valored) == 1) {
                        list.put("SIAN_INVIO_LOTTI", true);
                    } else {
                        list.put("SIAN_INVIO_LOTTI", false);
                    }
                } else if (codice.equals("GESTIONE_VASCHE")) {
                    if (Integer.parseInt(valored) == 1) {
                        list.put("GESTIONE_VASCHE", true);
                    } else {
                        list.put("GESTIONE_VASCHE", false);
                    }
                } else if (codice.equals("KG_ROUNDUP")) {
                    if (Integer.parseInt(valored) == 1) {
                        list.put("KG_ROUNDUP", true);
                    } else {
                        list.put("KG_ROUNDUP", false);
                    }
                } else if (codice.equals("MEXAL_INVIO_LOTTI_SCARICO")) {
                    if (Integer.parseInt(valored) == 1) {
                        list.put("MEXAL_INVIO_LOTTI_SCARICO", true);
                    } else {
                        list.put("MEXAL_INVIO_LOTTI_SCARICO", false);
                    }
                } else if (codice.equals("WBS_SHOW_LISTE_OPERAZIONI")) {
                    // Stored as an Integer, not a Boolean, so valore "3" becomes 3 and callers
                    // must read this key as a number.
                    list.put("WBS_SHOW_LISTE_OPERAZIONI", Integer.parseInt(valored));
                }

            }
        }
        return list;

    }

    /**
     * Converts yyyy-MM-dd to dd/MM/yyyy through a Date, so the lenient parse also normalises
     * out-of-range fields before formatting.
     */
    public String AnnoMeseGiornoTOGiornoMeseAnno(String currentDate) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date tempDate = simpleDateFormat.parse(currentDate);
        SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        String dataStr = outputDateFormat.format(tempDate);
        return dataStr;
    }

    /**
     * Reverse of AnnoMeseGiornoTOGiornoMeseAnno: dd/MM/yyyy in, yyyy-MM-dd out, with the same
     * lenient parse.
     */
    public String GiornoMeseAnnoToAnnoMeseGiorno(String currentDate) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date tempDate = simpleDateFormat.parse(currentDate);
        SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dataStr = outputDateFormat.format(tempDate);
        return dataStr;
    }

    public int getFIXPART(double value) {
        int ret = 0;

        DecimalFormat df = new DecimalFormat("##");
        df.setRoundingMode(RoundingMode.DOWN);
        ret = Integer.parseInt(df.format(value));

        return 0;
    }

    /**
     * Rounds half-up to i decimals. new BigDecimal(double) keeps the exact binary value, so 2.675
     * with i=2, stored as 2.67499…, gives 2.67. A negative i rounds to tens or hundreds: 1234.5
     * with i=-2 gives "1.2E+3", which parses to 1200.0. NaN or infinity makes the BigDecimal
     * constructor throw NumberFormatException.
     */
    public double MyMathRound(double valo, int i) {
        double ret = 0;

        BigDecimal res = new BigDecimal(valo).setScale(i, BigDecimal.ROUND_HALF_UP);

        ret = Double.parseDouble(res.toString());
        return ret;
    }

    /**
     * Rounds toward positive infinity to a whole number: 2.1 gives 3.0 and -2.9 gives -2.0. A null
     * valo throws on unboxing.
     */
    public double RoundUpCeiling(Double valo) {
        double ret = 0;

        BigDecimal res = new BigDecimal(valo).setScale(0, RoundingMode.CEILING);

        ret = Double.parseDouble(res.toString());
        return ret;
    }

    /**
     * Returns true only when some row for this vessel id has flg_no_invio_sian equal to 1. It
     * returns false on error, on an empty reply or for any other flag value. id is placed in the
     * SQL without quotes, so it must be numeric text.
     */
    public boolean getAnagVascaFlagInvioSian(String id) throws JSONException {
        boolean ret = false;
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String> dati_testa = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        boolean collegamento_mexal = false;
        boolean collegamento_imb_mexal = false;
        boolean invio_vasche_sian = false;
        boolean invio_lotti_sian = false;
        boolean produzione_mexal = false;
        boolean gestione_vasche = false;

        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT flg_no_invio_sian FROM gen_vasi_vinari_ana WHERE id=" + id);
        List<Integer> lenghtBidimensionalArray = null;

        str = makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        String str_use = str;
        String func = "dbInteraction#@";
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, func + str_use);
        if (!data_select.contains("#ERR:") && !data_select.contains("[]")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject obj = arrayJson.getJSONObject(i);
                // getInt throws JSONException if the column is missing or not numeric, and that
                // ends the method.
                int codice = obj.getInt("flg_no_invio_sian");
                if (codice == 1) {
                    ret = true;
                }

            }
        }
        return ret;

    }

    /**
     * Same pattern as getAnagVascaFlagInvioSian, with flg_gruppo: true only when a row carries 1.
     */
    public boolean getFlagGruppoVaso(int id) throws JSONException {
        boolean ret = false;
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String> dati_testa = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();

        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT flg_gruppo FROM gen_vasi_vinari_ana WHERE id=" + id);
        List<Integer> lenghtBidimensionalArray = null;

        String str = makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        String str_use = str;
        String func = "dbInteraction#@";
        String data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, func + str_use);
        if (!data_select.contains("#ERR:") && !data_select.contains("[]")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject obj = arrayJson.getJSONObject(i);
                int codice = obj.getInt("flg_gruppo");
                if (codice == 1) {
                    ret = true;
                }

            }
        }
        return ret;

    }

    /**
     * Truncates any characters beyond maxLength. Unlike the TextArea version, a maxLength of 0 or
     * below switches the limit off instead of emptying the field.
     */
    public void addTextLimiterAll(final TextField tf, final int maxLength) {
        tf.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> observable, final String oldValue,
                    final String newValue) {

                if (maxLength > 0) {
                    if (tf.getText().length() > maxLength) {
                        String s = tf.getText().substring(0, maxLength);
                        tf.setText(s);
                    }
                }
            }
        });
    }

    /**
     * Keeps only ASCII digits, then truncates. Typing "12a3" leaves "123", and with maxLength 2
     * that becomes "12". Signs and decimal points are stripped too, so only non-negative whole
     * numbers survive.
     */
    public void addTextLimiter(final TextField tf, final int maxLength) {
        tf.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> observable, final String oldValue,
                    final String newValue) {

                if (!newValue.matches("\\d*")) {
                    // This setText fires the listener again with digits only. The length check
                    // below then reads tf.getText(), not newValue, so it sees the already-cleaned
                    // text.
                    tf.setText(newValue.replaceAll("[^\\d]", ""));
                }

                if (maxLength > 0) {
                    if (tf.getText().length() > maxLength) {
                        String s = tf.getText().substring(0, maxLength);
                        tf.setText(s);
                    }
                }
            }
        });
    }

    /**
     * Creates logerror.txt beside the jar if it is missing; failures are only logged. The folder
     * comes from stripping "WbsClient.jar" from the code-source path. Under any other jar name
     * nothing is stripped, and the file name is appended directly to the full location string.
     */
    public void createFileLog() {
        try {
            String path = getFilePathOfJar().toString().replace("WbsClient.jar", "");
            File f = new File(path + "logerror.txt");

            if (!f.exists()) {
                f.createNewFile();
            }
        } catch (IOException ex) {
            Logger.getLogger(Utility.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(Utility.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Location of the code source, the jar or a class folder. Going through toURI().getPath()
     * decodes escapes such as %20 in folder names.
     */
    public File getFilePathOfJar() throws URISyntaxException {
        return new File(Utility.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
    }

    /**
     * Returns the named file in the jar's folder, creating it with a comment header and empty
     * path_teleaccise and default_layout keys when it does not exist. An existing file is left
     * untouched.
     */
    public File checkIfExistOrCreateConfigProperties(String namoffile) throws URISyntaxException, IOException {
        File path = new File(getFilePathOfJar().toString().replace("WbsClient.jar", "") + namoffile);

        if (!path.exists()) {
            path.createNewFile();
            PrintWriter writer = new PrintWriter(getFilePathOfJar().toString().replace("WbsClient.jar", "") + namoffile, "UTF-8");
            writer.println("#Configurazione Client");
            writer.println("#Thu Jul 21 16:51:58 CEST 2016");
            writer.println("path_teleaccise=");
            writer.println("default_layout=");
            writer.close();
        }

        return path;
    }

    /**
     * Appends one line "timestamp - message" to logerror.txt; the FileWriter opened in append mode
     * creates the file if needed. The timestamp uses yyyy/MM/dd HH:mm:ss. Only the listed
     * exceptions are caught and logged; other IOExceptions reach the caller.
     */
    public void writeLog(String message) throws IOException {
        try {
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(getFilePathOfJar().toString().replace("WbsClient.jar", "") + "logerror.txt", true)));
            DateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date dt = new Date();
            String data = dateformat.format(dt);

            writer.println(data + " - " + message);

            writer.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Utility.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(Utility.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(Utility.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Right-justifies str in width n with spaces, then turns every space into '0'. So ("42",5)
     * gives "00042", but ("a b",4) gives "0a0b", because inner spaces are replaced too. A str
     * already n or more characters long comes back unchanged.
     */
    public static String padLeftZeros(String str, int n) {

        return String.format("%1$" + n + "s", str).replace(' ', '0');
    }

    /**
     * When called off the JavaFX thread, it reposts itself with Platform.runLater and returns at
     * once, so the caller is not blocked. On the FX thread, showAndWait blocks until the user
     * closes the alert. An empty header keeps the Alert's default header text. A null header
     * throws on equals.
     */
    public void alertWindow(Alert.AlertType type, String title, String header, String content) {
        if (!javafx.application.Platform.isFxApplicationThread()) {
            javafx.application.Platform.runLater(() -> alertWindow(type, title, header, content));
            return;
        }
        Alert alert = new Alert(type);

        alert.setTitle(title);
        if (!header.equals("")) {
            alert.setHeaderText(header);
        }
        alert.setContentText(content);

        alert.showAndWait();

    }

    /**
     * Shows an Alert whose expandable area lists the text of doc/nomefile under the working
     * directory, read-only. If the file is missing, the area stays empty. It does not switch
     * threads, and showAndWait requires the JavaFX application thread.
     */
    public void alertWindowTextArea(Alert.AlertType type, String title, String header, String content, String nomefile) throws IOException {
        Alert alert = new Alert(type);

        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);

        Label label = new Label("Leggimi versioni:");

        TextArea textArea = new TextArea();
        // Resolved from user.dir, not from the jar folder that the log and config files use.
        String br = getPathSO();
        String workingDir = System.getProperty("user.dir");
        String pathToSave = workingDir + br + "doc" + br + nomefile;

        File myFile = new File(pathToSave);

        if (myFile.exists()) {
            //-- Read file --//
            BufferedReader b = new BufferedReader(new FileReader(myFile));
            String lines = "";

            // Each line is re-appended with "\n", so the original line endings are normalised.
            while ((lines = b.readLine()) != null) {

                textArea.appendText(lines + "\n");
            }
            b.close();
        }

        textArea.setEditable(false);
        textArea.setWrapText(true);

        // Unbounded maximum sizes plus ALWAYS grow priorities let the text area fill the expanded
        // pane in both directions.
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        // A link in the expandable area; clicking it opens the system mail client on a background
        // thread.
        Hyperlink hp = new Hyperlink("support@helpdesk.example");
        expContent.add(hp, 0, 0);
        expContent.add(label, 0, 1);
        expContent.add(textArea, 0, 2);

        hp.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                // Runs on its own thread, like the file opening further down, so a blocking
                // Desktop call cannot freeze the JavaFX thread. The RuntimeException on
                // unsupported platforms ends only this thread.
                new Thread(() -> {
                Desktop desktop = null;
// Before more Desktop API is used, first check 
// whether the API is supported by this particular 
// virtual machine (VM) on this particular host.
                if (Desktop.isDesktopSupported()
                        && (desktop = Desktop.getDesktop()).
                                isSupported(Desktop.Action.MAIL)) {
                    try {
                        URI mailto = new URI(
                                "mailto:support@helpdesk.example?subject=Assistenza%20WBS");
                        desktop.mail(mailto);
                    } catch (URISyntaxException | IOException ex) {
                        Logger.getLogger(Utility.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    throw new RuntimeException(
                            "desktop doesn't support mailto; mail is dead anyway ;)");
                }
                }).start();

            }
        });

// Set the expandable content into the dialog pane.
        alert.getDialogPane().setExpandableContent(expContent);

        // Once the dialog pane has a scene, its window is the Alert's Stage, which lets the dialog
        // show the application icon loaded from the classpath.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/wbslogo16.png")));

        alert.showAndWait();

    }

    /**
     * Returns the litres in stock for prodotto up to adata; an empty adata means today. The
     * grouped query yields at most one row per product code, and the loop keeps the last "litri"
     * it reads. It returns 0.0 on an error reply or when there are no movements.
     */
    public Double getGiacenzaProdotto(String prodotto, String adata) throws JSONException {
        Double doub = 0.0;
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String> dati_testa = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add(selectReportInventario("", adata, "", prodotto, "", ""));

        List<Integer> lenghtBidimensionalArray = null;

        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        String str_use = str;
        String func = "dbInteraction#@";
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, func + str_use);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                doub = rec.getDouble("litri");
            }
        }
        return doub;

    }

    /**
     * Builds a query that sums c_movimenti by product code within the current company scope. Each
     * empty filter argument is left out. stato_fisico is appended right after the column name with
     * no operator, so the caller must pass the comparison itself, such as "='X'".
     */
    private String selectReportInventario(String da_data, String a_data, String annata, String prodotto, String stato_fisico, String cod_dop) {
        String ret = "";
        // PEZZI follows the sign of qta: rows with qta 10 and confez 2 and with qta -4 and confez
        // 1 give 2 - 1 = 1. Zero dates in data_ido come back as NULL.
        ret = "SELECT * FROM ( SELECT a.cod_tipo_vino AS CODICE, b.descrizione AS DESCRIZIONE, b.sian_annata AS ANNATA, SUM(a.qta) AS QTA, SUM(a.litri) AS LITRI, SUM(IF(a.qta >= 0, a.confez,(-1)*a.confez)) AS PEZZI, a.num_prot_ido AS PROTOCOLLO, a.ente_cert AS ENTE, IF(a.data_ido = '0000-00-00',NULL,a.data_ido) AS DATA,'' AS LOTTO "
                + "FROM c_movimenti AS a LEFT JOIN gen_tipo_vino_ana AS b ON a.cod_tipo_vino = b.codice AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf AND a.cod_committente = b.cod_committente "
                + "LEFT JOIN c_operazioni AS c ON a.id_oper = c.id WHERE a.azienda='"
                + FXMLDocumentController.GLOBAL_AZIENDA + "'"
                + " AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "'"
                + " AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'  "
                + " AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";
        // LocalDate.toString gives ISO yyyy-MM-dd. Being fixed-width, it compares correctly as
        // text against data_oper in the date filter below.
        if (a_data.equals("")) {
            a_data = LocalDate.now().toString();
        }
        if (da_data.equals("")) {
            da_data = "2017-01-01";
        }

        if (!prodotto.equals("")) {
            ret += "AND a.cod_tipo_vino = '" + prodotto + "' ";
        }

        if (!stato_fisico.equals("")) {
            ret += "AND b.sian_cod_stato_fisico" + stato_fisico + " ";
        }
        if (!annata.equals("")) {
            ret += "AND b.sian_annata = '" + annata + "' ";
        }

        if (!cod_dop.equals("")) {
            ret += "AND b.sian_codice_dop_igp='" + cod_dop + "' ";
        }

        // The upper bound is a_data and the lower bound is a fixed date in the query text; the
        // da_data argument does not enter the SQL.
        ret += "AND c.data_oper <= '" + a_data + "' AND c.data_oper >= '2017-01-01' ";
        ret += "GROUP BY a.cod_tipo_vino ";
        ret += ") AS a ";
        return ret;
    }

    /**
     * Wraps one or more statements into the JSON text that dbInteraction expects. Each index i
     * gets a header with transaction, tipo, strSQL, last_ID, tipo_ins and valore, stored under the
     * key "0", "1" and so on. One select gives
     * {"testata":[{"0":{"transaction":"OFF","tipo":"select","strSQL":"…","last_ID":false,"tipo_ins":[],"valore":[]}}]},
     * though key order may vary. strSQL and last_ID need at least tipo.size() entries.
     */
    public String makeStringJsonDB(String transaction, List<String> tipo, List<String> strSQL, String[][] tipo_ins, String[][] valore, List<Boolean> last_ID, List<Integer> lenghtBidimensionalArray) throws JSONException {
        String ret = "";
        JSONObject mainObj = new JSONObject();
        JSONArray arrayGeneral = new JSONArray();
        JSONObject objVal = new JSONObject();
        for (int i = 0; i < tipo.size(); i++) {
            JSONObject objTestata = new JSONObject();
            objTestata.put("transaction", transaction);
            objTestata.put("tipo", tipo.get(i));
            objTestata.put("strSQL", strSQL.get(i));
            objTestata.put("last_ID", last_ID.get(i));
            List<String> list = new ArrayList<>();
            List<String> list2 = new ArrayList<>();

            // Insert data is used only when both arrays are present. lenghtBidimensionalArray must
            // then be non-null and have an entry for every statement.
            if (tipo_ins != null && valore != null) {

                objTestata.put("lenghtBidimensionalArray", lenghtBidimensionalArray.get(i));

                // Statements past the end of valore, or whose first value is empty, are sent with
                // empty lists. Otherwise tipo_ins[i] is read pairwise with valore[i], so it must
                // be at least as long. An empty valore[i] throws on the [0] access.
                if (i < valore.length) {
                    if (!valore[i][0].equals("")) {
                        for (int k = 0; k < valore[i].length; k++) {
                            list.add(valore[i][k]);
                            list2.add(tipo_ins[i][k]);
                        }
                        objTestata.put("tipo_ins", list2);
                        objTestata.put("valore", list);
                    } else {

                        objTestata.put("tipo_ins", list2);
                        objTestata.put("valore", list);
                    }
                } else {

                    objTestata.put("tipo_ins", list2);
                    objTestata.put("valore", list);
                }
            } else {
                objTestata.put("tipo_ins", list);
                objTestata.put("valore", list2);
            }

            objVal.put(i + "", objTestata);
            arrayGeneral.put(objVal);
        }
        mainObj.put("testata", arrayGeneral);

        // Returns the serialised text; makeObjectJsonDB builds the same structure but returns the
        // JSONObject itself.
        ret = mainObj.toString();

        return ret;

    }

    /**
     * Overwrites three keys in config.properties: def[0] becomes path_teleaccise, def[1]
     * collegamento_mexal and def[2] default_layout, so def needs at least three entries. Other
     * keys are loaded first and written back with them. store adds its own header comments.
     */
    public void setParamOnConfigProperties(String[] def) throws FileNotFoundException, IOException, URISyntaxException {
        Properties props = new Properties();
        File f;
        // Makes sure the file exists, creating it with the default keys, before it is opened for
        // reading.
        f = checkIfExistOrCreateConfigProperties("config.properties");
        if (!f.exists()) {

            f.mkdir();
        }
        InputStream is = null;

        is = new FileInputStream(f);

        if (is == null) {

            is = getClass().getResourceAsStream("config.properties");
        }

        props.load(is);
        props.setProperty("path_teleaccise", def[0]);
        props.setProperty("collegamento_mexal", def[1]);
        props.setProperty("default_layout", def[2]);
        OutputStream out = new FileOutputStream(f);
        props.store(out, "Configurazione Client");

    }

    /**
     * Returns true when a host name resolves through DNS, false on UnknownHostException. This
     * tests name resolution only, not a connection. It also writes two lines to the error log. An
     * IOException from writeLog is logged, and the result is still true.
     */
    public boolean isInternetReachable() {
        try {
            writeLog("sono dentro la funzione");
            InetAddress address = InetAddress.getByName("java.sun.com");

            if (address == null) {
                return false;
            }

            writeLog("passa dopo la funzione");

        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        } catch (IOException ex) {
            Logger.getLogger(Utility.class.getName()).log(Level.SEVERE, null, ex);
        }

        return true;
    }

    /**
     * Returns a two-element list, path_teleaccise then default_layout, read from
     * config.properties; either is null if its key is missing. A freshly created file gives two
     * empty strings. On an IO or URI failure the error is logged, and the list comes back empty.
     */
    public List<String> checkLayout() throws JSONException {
        List<String> layout = new ArrayList<>();

        try {
            Properties props = new Properties();
            File f;
            f = checkIfExistOrCreateConfigProperties("config.properties");

            InputStream is = null;

            is = new FileInputStream(f);

            if (is == null) {

                is = getClass().getResourceAsStream("config.properties");
            }

            props.load(is);
            String path = props.getProperty("path_teleaccise");
            String default_layout = props.getProperty("default_layout");
            layout.add(path);
            layout.add(default_layout);

            is.close();
        } catch (IOException ex) {
            Logger.getLogger(Utility.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(Utility.class.getName()).log(Level.SEVERE, null, ex);
        }
        return layout;
    }

    /**
     * Sends "mxSelectCli#@" with {"testata":[{"text":clifor}],"corpo":[{"tipo":CF}]}, followed by
     * company and sub-company, all joined by "#@". The raw reply is returned unparsed, "#ERR:"
     * replies included.
     */
    public String searchCliFor(String clifor, String CF) throws JSONException, IOException {

        JSONObject objTestata = new JSONObject();
        objTestata.put("text", clifor);

        JSONArray arrayTestata = new JSONArray();
        arrayTestata.put(objTestata);

        JSONObject objCorpo = new JSONObject();
        objCorpo.put("tipo", CF);

        JSONArray arrayCorpo = new JSONArray();
        arrayCorpo.put(objCorpo);

        JSONObject mainObj = new JSONObject();
        mainObj.put("testata", arrayTestata);
        mainObj.put("corpo", arrayCorpo);

        String data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mxSelectCli#@" + mainObj.toString() + "#@" + FXMLDocumentController.GLOBAL_AZIENDA + "#@" + FXMLDocumentController.GLOBAL_SOTTOAZZ);

        return data_select;

    }

    /**
     * Queries gen_ana_clifor for the current company and sub-company. An empty CF or clifor drops
     * that filter, so both empty returns every row in scope. The reply string is returned raw,
     * without the "#ERR:" check the other queries make.
     */
    public String searchCliForDB(String clifor, String CF) throws JSONException, IOException {

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String> dati_testa = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str;
        String data_select = "";
        lastID.add(false);
        tipoSQL.add("select");
        String res = "SELECT tipo,codice,rag_soc,nome,cognome,p_iva,cod_fisc,indirizzo,cap,localita,provincia,telefono,fax,email,web,cod_pag,pers_fisica,paese_iso,cod_istat_prov_comume"
                + " FROM gen_ana_clifor"
                + " WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                + "AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ";
        if (!CF.equals("")) {
            res += "AND tipo='" + CF + "' ";
        }

        if (!clifor.equals("")) {
            res += "AND codice='" + clifor + "'";

        }

        strSQL.add(res);
        List<Integer> lenghtBidimensionalArray = null;

        str = makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        String str_use = str;
        String func = "dbInteraction#@";
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, func + str_use);

        return data_select;

    }

    /**
     * Same structure and argument rules as makeStringJsonDB; it returns the JSONObject so the
     * caller can extend it before serialising.
     */
    public JSONObject makeObjectJsonDB(String transaction, List<String> tipo, List<String> strSQL, String[][] tipo_ins, String[][] valore, List<Boolean> last_ID, List<Integer> lenghtBidimensionalArray) throws JSONException {
        JSONObject ret = null;
        JSONObject mainObj = new JSONObject();
        JSONArray arrayGeneral = new JSONArray();
        JSONObject objVal = new JSONObject();
        for (int i = 0; i < tipo.size(); i++) {
            JSONObject objTestata = new JSONObject();
            objTestata.put("transaction", transaction);
            objTestata.put("tipo", tipo.get(i));
            objTestata.put("strSQL", strSQL.get(i));
            objTestata.put("last_ID", last_ID.get(i));
            List<String> list = new ArrayList<>();
            List<String> list2 = new ArrayList<>();

            if (tipo_ins != null && valore != null) {

                objTestata.put("lenghtBidimensionalArray", lenghtBidimensionalArray.get(i));

                if (i < valore.length) {
                    if (!valore[i][0].equals("")) {
                        for (int k = 0; k < valore[i].length; k++) {
                            list.add(valore[i][k]);
                            list2.add(tipo_ins[i][k]);
                        }
                        objTestata.put("tipo_ins", list2);
                        objTestata.put("valore", list);
                    } else {

                        objTestata.put("tipo_ins", list2);
                        objTestata.put("valore", list);
                    }
                } else {

                    objTestata.put("tipo_ins", list2);
                    objTestata.put("valore", list);
                }
            } else {
                objTestata.put("tipo_ins", list);
                objTestata.put("valore", list2);
            }

            objVal.put(i + "", objTestata);
            arrayGeneral.put(objVal);
        }
        mainObj.put("testata", arrayGeneral);

        ret = mainObj;

        return ret;

    }

    /**
     * Builds {"corpo":[{…}]} for one article. The three cost fields are joined with "" so they
     * travel as text: 1.5 becomes "1.5" and null becomes "null". volumenominale_art and prezzo
     * stay numeric, and org.json drops a key whose value is put as null.
     */
    public JSONObject makeObjectJsonArticolo(String cod_art, String tipo_art, String descr_art, String iva_art, String um_art, String um2_art, Double volumenominale_art, Double prezzo, Double costostandart_art, Double costoultimo_art, Double costoultimoultimo_art, String stato_fisico, String codAlt, String tipo_lotto) throws JSONException {

        JSONObject objCorpo = new JSONObject();
        objCorpo.put("stato_fisico", stato_fisico);
        objCorpo.put("cod_art", cod_art);
        objCorpo.put("tipo_art", tipo_art);
        objCorpo.put("descr_art", descr_art);
        objCorpo.put("iva_art", iva_art);
        objCorpo.put("um_art", um_art);
        objCorpo.put("um2_art", um2_art);
        objCorpo.put("codAlt", codAlt);
        objCorpo.put("volumenominale_art", volumenominale_art);
        objCorpo.put("prezzo", prezzo);

        objCorpo.put("costostandart_art", costostandart_art + "");
        objCorpo.put("costoultimo_art", costoultimo_art + "");
        objCorpo.put("costoultimoultimo_art", costoultimoultimo_art + "");
        objCorpo.put("tipo_lotto", tipo_lotto);

        JSONArray arrayCorpo = new JSONArray();
        arrayCorpo.put(objCorpo);

        JSONObject mainObj = new JSONObject();
        mainObj.put("corpo", arrayCorpo);

        return mainObj;
    }

    public int getNumberOfDayFromTwoDate(String dateMaster, String dateSlave) {
        int ret = 0;

        int date1 = Integer.parseInt(dateMaster.replace("-", ""));
        int date2 = Integer.parseInt(dateSlave.replace("-", ""));
        ret = date1 - date2;

        return ret;

    }

    /**
     * A name equal to "#ERR:" (exact match, not substring) skips everything. Otherwise it
     * downloads the server file into temp under the working directory, naming it report plus a
     * timestamp and the server file's extension. The file is then opened with the desktop's
     * default application; if the download fails, an error toast is shown.
     */
    public void downloadFileTemp(String nomeFile) throws IOException {
        if (!nomeFile.equals("#ERR:")) {

            String br = getPathSO();
            String workingDir = System.getProperty("user.dir");
            String ext = FilenameUtils.getExtension(nomeFile);
            // LocalDateTime.toString without '/', '\\', '-', '.' and ':' gives a file-name-safe
            // stamp: a time part like "T10:15:30.123" becomes "T101530123". Downloads made at
            // different instants therefore get different names.
            String data = LocalDateTime.now().toString().replace("/", "").replace("\\", "").replace("-", "").replace(".", "").replace(":", "");
            String pathToSave = workingDir + br + "temp" + br + "report" + data + "." + ext;
            // The server-side name is passed after "file_download#@", and the local target path
            // travels separately.
            boolean ret = sk1Comm.Sk1fileDownloadRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "file_download#@" + nomeFile, pathToSave);

            if (ret) {

                if (Desktop.isDesktopSupported()) {
                    // not on the JavaFX thread: under GTK (Linux) Desktop.open never returns there
                    new Thread(() -> {
                    try {
                        File myFile = new File(pathToSave);
                        Desktop.getDesktop().open(myFile);
                    } catch (IOException ex) {
                        // no application registered for this file type
                        alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                    }).start();
                }
            } else {
                toast.startToast("Errore in creazione file ", "ERRORE", "ERRORE");
            }

        }

    }

    /**
     * Same download and naming as downloadFileTemp, but the file is not opened. It returns the
     * File on success, and null when the name was "#ERR:" or the download failed.
     */
    public File downloadAndOpenFileTemp(String nomeFile) throws IOException {
        File myFile = null;
        if (!nomeFile.equals("#ERR:")) {

            String br = getPathSO();
            String workingDir = System.getProperty("user.dir");
            String ext = FilenameUtils.getExtension(nomeFile);
            String data = LocalDateTime.now().toString().replace("/", "").replace("\\", "").replace("-", "").replace(".", "").replace(":", "");
            String pathToSave = workingDir + br + "temp" + br + "report" + data + "." + ext;
            boolean ret = sk1Comm.Sk1fileDownloadRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "file_download#@" + nomeFile, pathToSave);

            if (ret) {

                try {
                    myFile = new File(pathToSave);
                } catch (Exception ex) {
                    alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }

            } else {

                toast.startToast("Errore in creazione file ", "ERRORE", "ERRORE");

            }
        }
        return myFile;
    }

    /**
     * Rounds to two decimals with DecimalFormat's default HALF_EVEN mode: 2.125 gives "2.12" and
     * 1234.5 gives "1234.50". The '.' separator is set explicitly, so parseDouble reads the text
     * back in any locale.
     */
    public Double setDoubleDecimalFormat(Double val) {
        Double ret = 0.0;
        DecimalFormat dec = new DecimalFormat("#.00");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        dec.setDecimalFormatSymbols(dfs);
        ret = Double.parseDouble(dec.format(val));

        return ret;
    }

}
