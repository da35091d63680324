/*
 * Shows a modal JavaFX import window where the user picks CSV files of document headers, rows,
 * tanks and lots, then turns the entries whose company fields match the globals in
 * FXMLDocumentController into one batch of SQL inserts sent to a server. start builds the window
 * from FXML and wires two buttons: START opens a file chooser and runs the Task from createWorker
 * on a new thread, while CANCEL cancels that task and resets the bar. The task hands each chosen
 * file, by its exact name, to one of four parsers that refill the shared observable lists. Only
 * when every file parsed without error does it call fromObservableListToDB, which joins the lists
 * by id and sends the statements through Sk1SrvCommunicator. Outcomes reach the user only as task
 * messages, which a listener shows in an alert whose type comes from the shared typeAlert field.
 */
package vin.Class;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;
import vin.Wbs;
import vin.controller.FXMLDocumentController;
import vin.controller.ToastFXMessages;

/**
 * The worker thread and the FX thread share one instance. The worker fills the four lists and sets
 * typeAlert and txt_progress, while the FX thread reads typeAlert in the message listener and the
 * buttons replace or cancel copyWorker.
 */
public class ProgressBAr extends Application
{

    /**
     * Created in start rather than at construction, so it stays null until start has run; both the
     * message listener and fromObservableListToDB use it.
     */
    public Utility util;

    /**
     * Used once per import, at the end of fromObservableListToDB, to send the whole statement
     * batch to the address and port held by FXMLDocumentController.
     */
    public Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();

    /**
     * Turns the JSON strings returned by the ricerca product lookups into JSONArray values.
     */
    public JsonUtils jsonUtil = new JsonUtils();

    public ToastFXMessages toast = new ToastFXMessages();

    /**
     * Product lookups go through it for every pair of kept header and row, so 3 kept headers and
     * 10 rows make 30 existence checks.
     */
    public Ricerca ricerca = new Ricerca();

    /**
     * The four lists are created in start and cleared when each START begins, so an import sends
     * only the rows of the files chosen for it, never rows left from an earlier START.
     */
    public ObservableList<ColumnDocumentiTestata> lista_documenti_testata = null;

    /**
     * Rows join to a header through id_testata, which must equal the header's id.
     */
    public ObservableList<ColumnDocumentiRighe> lista_documenti_righe = null;

    /**
     * Tanks join to a row through id_riga, which must equal the row's id; each matching tank
     * becomes one insert.
     */
    public ObservableList<ColumnDocumentiVasche> lista_documenti_vasche = null;

    /**
     * Lots join to a row the same way, through id_riga, and each matching lot becomes one insert.
     */
    public ObservableList<ColumnDocumentiLotti> lista_documenti_lotti = null;


    /**
     * Holds the most recent Task started by START, and CANCEL cancels it. It still points at the
     * finished task after a run ends, and cancelling a task that is already done has no effect.
     */
    Task copyWorker;

    Button btn_ok = null;

    /**
     * Picks the alert type for the next message. The worker sets it just before each
     * updateMessage, so the listener sees the matching type. The catch in createWorker leaves it
     * unchanged, so an exception message takes whatever type was set last, which is ERROR on a
     * first run.
     */
    Alert.AlertType typeAlert = Alert.AlertType.ERROR;

    public static void main(String[] args)
    {
        launch(args);
    }

    /**
     * Shows the percentage as text. The worker writes it directly, while the bar follows the task
     * through a binding.
     */
    Label txt_progress = null;

    /**
     * Labelled CANCEL in start. It is the only control that enables START again.
     */
    Button btn_error = null;


    /**
     * Builds the window, wires START and CANCEL, and then blocks in showAndWait until the window
     * closes, so all the import work starts from inside the two button handlers.
     */
    @Override
    public void start(Stage primaryStage) throws IOException
    {
        util = new Utility();

        lista_documenti_testata = FXCollections.observableArrayList();

        lista_documenti_righe = FXCollections.observableArrayList();

        lista_documenti_vasche = FXCollections.observableArrayList();

        lista_documenti_lotti = FXCollections.observableArrayList();

        // The FXML is read from the classpath, and load throws when the resource cannot be found.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/ProgressBar.fxml"));
        Parent rootLayout = (Parent) loader.load();
        Scene scene = new Scene(rootLayout);

        // Show the scene containing the root layout.
        primaryStage.setTitle("IMPORT " + Wbs.labelAziendale);
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/registry.png")));
        primaryStage.setScene(scene);
        // initModality must run before the stage is first shown. JavaFX rejects both initModality
        // and showAndWait on the primary stage, so start expects a Stage that its caller created.
        primaryStage.initModality(Modality.APPLICATION_MODAL);
        primaryStage.setResizable(false);
        // lookup returns null when the FXML has no node with that id, and the setText or
        // setDisable that follows would then throw NullPointerException; the ids btn_ok,
        // btn_error, txt_progress, label_text, label_title and progressbar must all exist.
        btn_ok = (Button) scene.lookup("#btn_ok");

        // The same button serves as START for every run, replacing whatever text the FXML gave it.
        btn_ok.setText("START");
        btn_error = (Button) scene.lookup("#btn_error");
        btn_error.setText("CANCEL");

        txt_progress = (Label) scene.lookup("#txt_progress");
        Label label_text = (Label) scene.lookup("#label_text");
        Label label_title = (Label) scene.lookup("#label_title");

        label_text.setText("Import in corso....");
        label_title.setText("Import");

        ProgressBar progressBar;
        progressBar = (ProgressBar) scene.lookup("#progressbar");

        // CANCEL starts disabled, so nothing can be cancelled before a START.
        btn_error.setDisable(true);

        btn_ok.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                // START disables itself and only CANCEL enables it again. After an import ends,
                // CANCEL must be pressed before the next START, which also keeps two workers from
                // running at once.
                btn_ok.setDisable(true);

                // Resetting the bar needs the progress property unbound. The first START finds no
                // binding yet, and every later START is reached through CANCEL, which unbinds.
                progressBar.setProgress(0);

                btn_error.setDisable(false);

                // A new chooser is built on each click, so it always opens in the home folder with
                // the CSV filter set again.
                FileChooser fileChooser = new FileChooser();
                // Set extension filter
                configureFileChooser(fileChooser);
                // Blocks the FX thread until the dialog closes and returns null when nothing was
                // picked. In that case no task starts, START stays disabled and CANCEL stays
                // enabled.
                List<File> list = fileChooser.showOpenMultipleDialog(scene.getWindow());

                if (list != null)
                {

                    // Each run gets a fresh Task, because a JavaFX Task can run only once.
                    copyWorker = createWorker(list);

                    progressBar.progressProperty().unbind();
                    // The bar follows the task's progress: 0.05, 0.10, 0.15 or 0.20 after each
                    // recognised file, then 1.0 once the server call has returned.
                    progressBar.progressProperty().bind(copyWorker.progressProperty());
                    // A ChangeListener fires only when the text changes. Each task starts with an
                    // empty message and sets one message per run, so each run raises one alert.
                    copyWorker.messageProperty().addListener(new ChangeListener<String>()
                    {
                        @Override
                        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
                        {
                            // The title is ERRORE for every message, success included. Only
                            // typeAlert, set by the worker before the message, changes the alert's
                            // type.
                            util.alertWindow(typeAlert, "ERRORE", "", newValue);
                        }
                    });
                    // The task runs on a plain new thread, one per START.
                    new Thread(copyWorker).start();
                }
            }
        });

        btn_error.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                // START is enabled again even while the task may still be running; the cancel
                // below is what stops it.
                btn_ok.setDisable(false);
                btn_error.setDisable(true);
                if (copyWorker != null)
                {
                    // cancel(true) interrupts the worker thread, so a pending Thread.sleep in the
                    // task throws InterruptedException, which the task's catch passes to
                    // updateMessage.
                    copyWorker.cancel(true);
                }
                // This must come before setProgress, because setting a bound property throws a
                // RuntimeException. It also leaves the bar unbound for the next START.
                progressBar.progressProperty().unbind();
                progressBar.setProgress(0);

                System.out.println("cancelled.");

            }
        });

        primaryStage.setScene(scene);
        // showAndWait returns only when the window closes, so start itself returns only after the
        // dialog is gone.
        primaryStage.showAndWait();

    }

    /**
     * Reads the chosen files in the order the chooser returned them, then, when all were read
     * without errors, calls fromObservableListToDB once. It always returns true, and every outcome
     * is reported only through updateMessage.
     */
    public Task createWorker(List<File> list)
    {
        // The anonymous Task captures list, so the set of files is fixed when START is pressed. It
        // reads and refills the four shared lists.
        return new Task()
        {
            @Override
            protected Object call() throws Exception
            {
                // ret keeps the result of the last recognised file. After the loop it is non-empty
                // only when a parser failed and the loop broke.
                String ret = "";
                try
                {
                    String strJson = "";
                    lista_documenti_testata.clear();
                    lista_documenti_righe.clear();
                    lista_documenti_vasche.clear();
                    lista_documenti_lotti.clear();
                    // Files are handled in the order the chooser returned them, but the progress
                    // value is fixed per kind of file: picking the rows file and then the lots
                    // file shows 10% and then 5%.
                    for (File f : list)
                    {
                        String fileName = f.getName();

                        // Names must match exactly, case included, so lotti_documenti.csv falls to
                        // the last branch and is ignored. Each parser clears its own list on
                        // entry, so if two chosen files share a name from different folders, only
                        // the later file's entries remain.
                        if (fileName.equals("LOTTI_DOCUMENTI.csv"))
                        {
                            ret = ImportFileLotti(f.getAbsolutePath());

                            if (ret.equals(""))
                            {
                                updateProgress(5, 100);

                                txt_progress.setText("5%");

                                // Every chosen file, recognised or not, adds one second, so five
                                // files take at least five seconds. The sleep is also where
                                // cancel(true) interrupts the worker.
                                Thread.sleep(1000);
                            }
                            else
                            {
                                // typeAlert is set before updateMessage so that the listener,
                                // which runs later on the FX thread, shows the parser's text as an
                                // error.
                                typeAlert = Alert.AlertType.ERROR;
                                updateMessage(ret);
                                // A break leaves the file loop, and the import stops after it.
                                break;
                            }

                        }
                        else if (fileName.equals("RIGHE_DOCUMENTI.csv"))
                        {
                            ret = ImportFileRighe(f.getAbsolutePath());

                            if (ret.equals(""))
                            {
                                updateProgress(10, 100);

                                txt_progress.setText("10%");

                                Thread.sleep(1000);
                            }
                            else
                            {
                                typeAlert = Alert.AlertType.ERROR;
                                updateMessage(ret);
                                break;
                            }

                        }
                        else if (fileName.equals("TESTATA_DOCUMENTI.csv"))
                        {
                            ret = ImportFileTestata(f.getAbsolutePath());

                            if (ret.equals(""))
                            {
                                updateProgress(15, 100);

                                txt_progress.setText("15%");

                                Thread.sleep(1000);
                            }
                            else
                            {
                                typeAlert = Alert.AlertType.ERROR;
                                updateMessage(ret);
                                break;
                            }

                        }
                        else if (fileName.equals("VASCHE_DOCUMENTI.csv"))
                        {
                            ret = ImportFileVasche(f.getAbsolutePath());

                            if (ret.equals(""))
                            {
                                updateProgress(20, 100);
                                txt_progress.setText("20%");
                                Thread.sleep(1000);
                            }
                            else
                            {
                                typeAlert = Alert.AlertType.ERROR;
                                updateMessage(ret);
                                break;
                            }

                        }
                        else
                        {
                            // A name matching none of the four files is skipped without a message
                            // and leaves ret as it was.
                            Thread.sleep(1000);
                        }
                    }

                    // A file with errors stops the import: its message stays the one shown (a
                    // later message would replace it before it is seen).
                    if (!ret.equals(""))
                    {
                        return true;
                    }

                    // This runs only when every file was read. Its result counts as success only
                    // when it contains "#OK".
                    strJson = fromObservableListToDB();
                    // Progress jumps from at most 20% straight to 100% once fromObservableListToDB
                    // has returned.
                    updateProgress(100, 100);
                    txt_progress.setText("100%");

                    if (strJson.contains("#OK"))
                    {
                        typeAlert = Alert.AlertType.INFORMATION;
                        updateMessage("Import completato con successo");
                    }
                    else
                    {
                        typeAlert = Alert.AlertType.ERROR;
                        // fromObservableListToDB returns the raw server reply only when it
                        // contains "#ERR:". That reply is not shown; the user sees this fixed text
                        // instead.
                        updateMessage("Errore caricamento import");
                    }

                }
                catch (Exception e)
                {
                    // An exception from a parser call, the lookups, the server call or a sleep
                    // interrupted by CANCEL ends here, and its toString text becomes the message.
                    updateMessage(e.toString());
                }
                return true;
            }
        };
    }

    private String fromObservableListToDB() throws JSONException
    {
        String ret = "";

        int iteratorProdotto = 0;

        // These four lists and the two arrays run in parallel. Every statement adds one entry to
        // each list, fills array row iterator and then increments it, so entry k of every list
        // describes array row k. Leaving out any one of these steps would shift the parameters of
        // every later statement.
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        // Gives how many leading columns of a statement's array row are used: 25 for an operation,
        // 16 for a movement, 10 for a tank, 8 for a lot and 0 for a SET.
        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
        // Every statement built here adds false.
        List<Boolean> lastID = new ArrayList<Boolean>();

        String str = "";
        String data_select = "";

        String tipo_mov = "";

        // There is one array row per statement: each row of a kept header needs up to 4 (operation,
        // SET, movement, SET), plus one per tank and per lot of that row. For example, 1 header, 1
        // row, 1 tank and 1 lot gives 6 array rows. There are 30 columns, and the widest statement
        // here uses 25 of them.
        String[][] tipo_ins = new String[lista_documenti_lotti.size() + 4 * lista_documenti_righe.size() + lista_documenti_vasche.size()][30];
        // Holds each parameter as a string, at the same row and column as its type tag in
        // tipo_ins. Numbers are built with + "", so a double such as 12 becomes "12.0".
        String[][] valore = new String[lista_documenti_lotti.size() + 4 * lista_documenti_righe.size() + lista_documenti_vasche.size()][30];
        // The next free row in tipo_ins and valore, which is also the count of statements queued
        // so far.
        int iterator = 0;

        for (int i = 0; i < lista_documenti_testata.size(); i++)
        {
            int id = lista_documenti_testata.get(i).getId();

            String codice_operazione = lista_documenti_testata.get(i).getCodice_operazione();

            String azienda = lista_documenti_testata.get(i).getAzienda();
            String sotto_az = lista_documenti_testata.get(i).getSotto_azienda();
            String icqrf = lista_documenti_testata.get(i).getIcqrf();
            String codice_committente = lista_documenti_testata.get(i).getCodice_committente();
            String data_operazione = lista_documenti_testata.get(i).getData_operazione();
            String sigla_documento = lista_documenti_testata.get(i).getSigla_documento();
            int serie_documento = lista_documenti_testata.get(i).getSerie_documento();
            int numero_documento = lista_documenti_testata.get(i).getNumero_documento();

            int causale_documento = lista_documenti_testata.get(i).getCausale_documento();
            int codice_magazzino = lista_documenti_testata.get(i).getMagazzino_documento();
            String codCliente = lista_documenti_testata.get(i).getCliente_documento();
            String persona_giuridica = lista_documenti_testata.get(i).getPersonaGiuridica_documento();
            String rag_soc = lista_documenti_testata.get(i).getRagsoc_documento();
            String nomeCli = lista_documenti_testata.get(i).getNomeCli_documento();
            String cognomeCli = lista_documenti_testata.get(i).getCognomeCli_documento();
            String indirizzoCli = lista_documenti_testata.get(i).getIndirizzoCli_documento();
            String capCli = lista_documenti_testata.get(i).getCapCli_documento();
            String codiceIstat = lista_documenti_testata.get(i).getCodiceIstat_documento();
            String codiceISO = lista_documenti_testata.get(i).getCodiceISO_documento();
            String codiceFiscale = lista_documenti_testata.get(i).getCodiceFiscale_documento();
            String pivaCli = lista_documenti_testata.get(i).getPivaCli_documento();
            String note_documento = lista_documenti_testata.get(i).getNote_documento();
            String tipo_cliente = lista_documenti_testata.get(i).getTipoCli_documento();

            // toUpperCase makes "ve" and "Ve" count as VE. Any other code skips the header and all
            // of its rows.
            if (codice_operazione.toUpperCase().equals("VE")
                    || codice_operazione.toUpperCase().equals("AQ")
                    || codice_operazione.toUpperCase().equals("AU"))
            {
                // Objects.equals treats two nulls as equal and a null against a value as
                // different, so a header is kept only when all four fields equal the globals
                // exactly.
                if (Objects.equals(azienda, FXMLDocumentController.GLOBAL_AZIENDA)
                        && Objects.equals(sotto_az, FXMLDocumentController.GLOBAL_SOTTOAZZ)
                        && Objects.equals(icqrf, FXMLDocumentController.GLOBAL_ICQRF)
                        && Objects.equals(codice_committente, FXMLDocumentController.GLOBAL_CODCOMM))
                {
                    // Every row is scanned for every kept header, and the id match with the header
                    // comes only after the product lookups, so the lookups also run for rows that
                    // belong to other headers.
                    for (int j = 0; j < lista_documenti_righe.size(); j++)
                    {
                        int id_testata = lista_documenti_righe.get(j).getId_testata();
                        int id_riga = lista_documenti_righe.get(j).getId();
                        tipo_mov = lista_documenti_righe.get(j).getTipo_movimento();
                        String prodotto = lista_documenti_righe.get(j).getCodice_prodotto();
                        String numero_protocollo = lista_documenti_righe.get(j).getNprotocollo_cert();

                        double confezioni = lista_documenti_righe.get(j).getConfezioni();
                        double qta_riga = lista_documenti_righe.get(j).getQta();
                        double litri = lista_documenti_righe.get(j).getLitri();
                        String data_cert = lista_documenti_righe.get(j).getData_cert();
                        String ente_cert = lista_documenti_righe.get(j).getEnte_cert();

                        // A row whose product does not exist is dropped without any message.
                        boolean res = ricerca.checkIfProdottoExist(prodotto);

                        if (res == true)
                        {
                            // The category comes from the product and the unit of measure from the
                            // category; um later decides which movement form is used.
                            String categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);

                            String um = ricerca.getUMfromCategoriaProdotto(categoria);

                            String sian = ricerca.getSianAnaProdotto(prodotto);

                            // Defaults kept when the sian lookup returns an empty array: a volume
                            // of 0.0 and an empty stato_fisico.
                            String massaJson = "";
                            String stato_fisico = "";
                            double volume_nominale = 0.00;

                            // A sian reply containing "#ERR" drops the row silently, and so does a
                            // massaJson reply containing it below.
                            if (!sian.contains("#ERR"))
                            {
                                JSONArray ar = jsonUtil.strJsonToJSONArray(sian);

                                // When the array has several records, each one overwrites the
                                // values of the last, so the final record's values are used.
                                for (int k = 0; k < ar.length(); k++)
                                {
                                    JSONObject o = ar.getJSONObject(k);
                                    volume_nominale = o.getDouble("sian_volume_nominale");
                                    stato_fisico = o.getString("sian_cod_stato_fisico");
                                }

                                massaJson = ricerca.getMassaFromProdotto(prodotto);
                                double massa_volumica = 0.00;
                                Double.valueOf(0.00);
                                if (!massaJson.contains("#ERR"))
                                {
                                    JSONArray arr = jsonUtil.strJsonToJSONArray(massaJson);

                                    // Here too the last record's sian_massa_volumica wins. An
                                    // empty array leaves it at 0.0, which makes every kg litre
                                    // value zero, written "-0.0" for VE and AU.
                                    for (int l = 0; l < arr.length(); l++)
                                    {
                                        JSONObject rec = arr.getJSONObject(l);
                                        massa_volumica = rec.getDouble("sian_massa_volumica");
                                    }

                                    // Each matching tank or lot overwrites these locals before
                                    // they are used.
                                    int id_vasoCollegato = 0;
                                    int id_vasca = 0;
                                    String prodotto_vasca = "";

                                    double qta_vasca = 0.00;
                                    int id_lotto = 0;
                                    String codice_lotto = "";

                                    String codice_artgestionale = "";
                                    double qta_lotto = 0.00;

                                    // The header link is checked only at this point, so rows of
                                    // other headers reach it after their lookups and stop here.
                                    if (id == id_testata)
                                    {
                                        // The row's own company fields must match as well, so a
                                        // row of this header with different fields adds nothing.
                                        if (Objects.equals(lista_documenti_righe.get(j).getAzienda(), FXMLDocumentController.GLOBAL_AZIENDA)
                                                && Objects.equals(lista_documenti_righe.get(j).getSotto_azienda(), FXMLDocumentController.GLOBAL_SOTTOAZZ)
                                                && Objects.equals(lista_documenti_righe.get(j).getIcqrf(), FXMLDocumentController.GLOBAL_ICQRF)
                                                && Objects.equals(lista_documenti_righe.get(j).getCodice_committente(), FXMLDocumentController.GLOBAL_CODCOMM))
                                        {
                                            // One operation insert is queued per matching row, not
                                            // per header: a header with three rows yields three
                                            // c_operazioni inserts, each repeating the header's
                                            // fields.
                                            strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,icqrf,cod_committente,cali,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,mx_doc_cli_cognome,mx_doc_cli_nome,mx_doc_cli_ragsoc,mx_doc_cli_indirizzo,mx_doc_cli_cap,mx_doc_cli_cod_istat,mx_doc_cli_cod_iso,mx_doc_cli_cod_fiscale,mx_doc_cli_piva,mx_doc_cli_pers_giuridica,mx_doc_cli_note,mx_doc_cli_tipo) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                                            tipoSQL.add("insert");
                                            lastID.add(false);
                                            lenghtBidimensionalArray.add(25);
                                            // Type tags for the 25 columns in insert order. Column
                                            // 6 is the date for data_oper, which the header parser
                                            // has already put in ISO form.
                                            tipo_ins[iterator][0] = "string";
                                            tipo_ins[iterator][1] = "string";
                                            tipo_ins[iterator][2] = "string";
                                            tipo_ins[iterator][3] = "string";
                                            tipo_ins[iterator][4] = "double";
                                            tipo_ins[iterator][5] = "string";
                                            tipo_ins[iterator][6] = "date";
                                            tipo_ins[iterator][7] = "string";
                                            tipo_ins[iterator][8] = "int";
                                            tipo_ins[iterator][9] = "int";
                                            tipo_ins[iterator][10] = "int";
                                            tipo_ins[iterator][11] = "string";
                                            tipo_ins[iterator][12] = "int";
                                            tipo_ins[iterator][13] = "string";
                                            tipo_ins[iterator][14] = "string";
                                            tipo_ins[iterator][15] = "string";
                                            tipo_ins[iterator][16] = "string";
                                            tipo_ins[iterator][17] = "string";
                                            tipo_ins[iterator][18] = "string";
                                            tipo_ins[iterator][19] = "string";
                                            tipo_ins[iterator][20] = "string";
                                            tipo_ins[iterator][21] = "string";
                                            tipo_ins[iterator][22] = "string";
                                            tipo_ins[iterator][23] = "string";
                                            tipo_ins[iterator][24] = "string";

                                            valore[iterator][0] = azienda;
                                            valore[iterator][1] = sotto_az;
                                            valore[iterator][2] = icqrf;
                                            valore[iterator][3] = codice_committente;
                                            // cali is always written as 0.
                                            valore[iterator][4] = "0";
                                            valore[iterator][5] = codice_operazione;
                                            valore[iterator][6] = data_operazione;
                                            valore[iterator][7] = sigla_documento;
                                            valore[iterator][8] = serie_documento + "";
                                            valore[iterator][9] = numero_documento + "";
                                            valore[iterator][10] = causale_documento + "";
                                            valore[iterator][11] = codCliente;
                                            valore[iterator][12] = codice_magazzino + "";
                                            valore[iterator][13] = cognomeCli;
                                            valore[iterator][14] = nomeCli;
                                            valore[iterator][15] = rag_soc;
                                            valore[iterator][16] = indirizzoCli;
                                            valore[iterator][17] = capCli;
                                            valore[iterator][18] = codiceIstat;
                                            valore[iterator][19] = codiceISO;
                                            valore[iterator][20] = codiceFiscale;
                                            valore[iterator][21] = pivaCli;
                                            valore[iterator][22] = persona_giuridica;
                                            valore[iterator][23] = note_documento;
                                            valore[iterator][24] = tipo_cliente;

                                            iterator++;

                                            // Keep the id of the inserted operation for the following rows
                                            lastID.add(false);
                                            tipoSQL.add("insert");
                                            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
                                            // A SET takes no parameters, so its length is 0 and
                                            // only column 0 of its array rows is filled, with
                                            // empty strings.
                                            lenghtBidimensionalArray.add(0);
                                            tipo_ins[iterator][0] = "";
                                            valore[iterator][0] = "";
                                            iterator++;

                                            // The unit of measure of the product category picks
                                            // the litre or kilogram form of the movement.
                                            // Comparing in lower case makes "L" and "KG" match
                                            // too. Any other unit adds no movement, and the row's
                                            // SET @id_mov, tank and lot statements are skipped.
                                            if (um.toLowerCase().equals("l"))
                                            {
                                                // In the litre form the signed quantity goes into
                                                // both qta and litri.
                                                strSQL.add("INSERT INTO c_movimenti (azienda,sotto_az,id_oper,tipo_mov,cod_tipo_vino,num_prot_ido,confez,volume,qta,litri,cod_stato_fisico,icqrf,prod_stato,ente_cert,data_ido,cod_committente) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                                                tipoSQL.add("insert");
                                                lenghtBidimensionalArray.add(16);
                                                lastID.add(false);
                                                tipo_ins[iterator][0] = "string";
                                                tipo_ins[iterator][1] = "string";
                                                tipo_ins[iterator][2] = "int";
                                                tipo_ins[iterator][3] = "string";
                                                tipo_ins[iterator][4] = "string";
                                                tipo_ins[iterator][5] = "string";
                                                tipo_ins[iterator][6] = "double";
                                                tipo_ins[iterator][7] = "double";
                                                tipo_ins[iterator][8] = "double";
                                                tipo_ins[iterator][9] = "double";
                                                tipo_ins[iterator][10] = "string";
                                                tipo_ins[iterator][11] = "string";
                                                tipo_ins[iterator][12] = "string";
                                                tipo_ins[iterator][13] = "string";
                                                tipo_ins[iterator][14] = "date";
                                                tipo_ins[iterator][15] = "string";

                                                valore[iterator][0] = azienda;
                                                valore[iterator][1] = sotto_az;
                                                // The operation id is written as the name of the
                                                // session variable filled by the SET above, so this
                                                // insert depends on running after that SET in the
                                                // same session.
                                                valore[iterator][2] = "@id_oper";
                                                // tipo_mov is always C and prod_stato always B for
                                                // these movements.
                                                valore[iterator][3] = "C";
                                                valore[iterator][4] = prodotto;
                                                valore[iterator][5] = numero_protocollo;

                                                // A stato_fisico of "1" writes 0 packages; any other
                                                // value writes the row's confezioni, so 12 becomes
                                                // "12.0".
                                                if (stato_fisico.equals("1"))
                                                {
                                                    valore[iterator][6] = "0";
                                                }
                                                else
                                                {
                                                    valore[iterator][6] = confezioni + "";
                                                }

                                                // volume comes from the sian record, not from the
                                                // row's volume_nominale column.
                                                valore[iterator][7] = volume_nominale + "";

                                                // VE and AU store the quantity negated and AQ keeps
                                                // it positive: a row quantity of 100 gives "-100.0"
                                                // for VE and "100.0" for AQ.
                                                if (codice_operazione.toUpperCase().equals("VE"))
                                                {
                                                    valore[iterator][8] = (-1.00 * qta_riga) + "";
                                                    valore[iterator][9] = (-1.00 * qta_riga) + "";
                                                }
                                                else if (codice_operazione.toUpperCase().equals("AQ"))
                                                {
                                                    valore[iterator][8] = (qta_riga) + "";
                                                    valore[iterator][9] = (qta_riga) + "";
                                                }
                                                else if (codice_operazione.toUpperCase().equals("AU"))
                                                {
                                                    valore[iterator][8] = (-1.00 * qta_riga) + "";
                                                    valore[iterator][9] = (-1.00 * qta_riga) + "";
                                                }

                                                valore[iterator][10] = stato_fisico + "";

                                                valore[iterator][11] = icqrf;
                                                valore[iterator][12] = "B";
                                                valore[iterator][13] = ente_cert;
                                                valore[iterator][14] = data_cert;
                                                valore[iterator][15] = codice_committente;

                                                iterator++;

                                            }
                                            else if (um.toLowerCase().equals("kg"))
                                            {
                                                // In the kilogram form qta keeps the row quantity,
                                                // while litri is the quantity times massa_volumica.
                                                strSQL.add("INSERT INTO c_movimenti (azienda,sotto_az,id_oper,tipo_mov,cod_tipo_vino,num_prot_ido,confez,volume,qta,litri,cod_stato_fisico,icqrf,prod_stato,ente_cert,data_ido,cod_committente) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                                                tipoSQL.add("insert");
                                                lenghtBidimensionalArray.add(16);
                                                lastID.add(false);
                                                tipo_ins[iterator][0] = "string";
                                                tipo_ins[iterator][1] = "string";
                                                tipo_ins[iterator][2] = "int";
                                                tipo_ins[iterator][3] = "string";
                                                tipo_ins[iterator][4] = "string";
                                                tipo_ins[iterator][5] = "string";
                                                tipo_ins[iterator][6] = "double";
                                                tipo_ins[iterator][7] = "double";
                                                tipo_ins[iterator][8] = "double";
                                                tipo_ins[iterator][9] = "double";
                                                tipo_ins[iterator][10] = "string";
                                                tipo_ins[iterator][11] = "string";
                                                tipo_ins[iterator][12] = "string";
                                                tipo_ins[iterator][13] = "string";
                                                tipo_ins[iterator][14] = "date";
                                                tipo_ins[iterator][15] = "string";

                                                valore[iterator][0] = azienda;
                                                valore[iterator][1] = sotto_az;
                                                valore[iterator][2] = "@id_oper";
                                                valore[iterator][3] = "C";
                                                valore[iterator][4] = prodotto;
                                                valore[iterator][5] = numero_protocollo;
                                                // Packages are always 0 in the kg form, whatever
                                                // stato_fisico is.
                                                valore[iterator][6] = "0";

                                                valore[iterator][7] = volume_nominale + "";

                                                if (codice_operazione.toUpperCase().equals("VE"))
                                                {
                                                    valore[iterator][8] = (-1.00 * qta_riga) + "";
                                                    // Worked example: qta 100 and massa_volumica 0.9
                                                    // give qta "-100.0" and litri "-90.0" for VE.
                                                    valore[iterator][9] = (-1.00 * (qta_riga * massa_volumica)) + "";
                                                }
                                                else if (codice_operazione.toUpperCase().equals("AQ"))
                                                {
                                                    valore[iterator][8] = (qta_riga) + "";
                                                    valore[iterator][9] = (qta_riga * massa_volumica) + "";
                                                }
                                                else if (codice_operazione.toUpperCase().equals("AU"))
                                                {
                                                    valore[iterator][8] = (-1.00 * qta_riga) + "";
                                                    valore[iterator][9] = (-1.00 * (qta_riga * massa_volumica)) + "";
                                                }

                                                valore[iterator][10] = stato_fisico + "";

                                                valore[iterator][11] = icqrf;
                                                valore[iterator][12] = "B";
                                                valore[iterator][13] = ente_cert;
                                                valore[iterator][14] = data_cert;
                                                valore[iterator][15] = codice_committente;

                                                iterator++;
                                            }
                                            else
                                            {
                                                // The operation insert and its SET @id_oper are
                                                // already queued for this row, so they stay in the
                                                // batch even though no movement follows.
                                                continue;
                                            }

                                            // Keep the id of the inserted movement for the tank and lot rows
                                            lastID.add(false);
                                            tipoSQL.add("insert");
                                            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                                            lenghtBidimensionalArray.add(0);
                                            tipo_ins[iterator][0] = "";
                                            valore[iterator][0] = "";
                                            iterator++;

                                            //Vasche vini
                                            for (int k = 0; k < lista_documenti_vasche.size(); k++)
                                            {
                                                if (Objects.equals(lista_documenti_vasche.get(k).getAzienda(), FXMLDocumentController.GLOBAL_AZIENDA)
                                                        && Objects.equals(lista_documenti_vasche.get(k).getSotto_azienda(), FXMLDocumentController.GLOBAL_SOTTOAZZ)
                                                        && Objects.equals(lista_documenti_vasche.get(k).getIcqrf(), FXMLDocumentController.GLOBAL_ICQRF)
                                                        && Objects.equals(lista_documenti_vasche.get(k).getCodice_committente(), FXMLDocumentController.GLOBAL_CODCOMM))
                                                {
                                                    int id_rigadavasca = lista_documenti_vasche.get(k).getId_riga();

                                                    if (id_rigadavasca == id_riga)
                                                    {
                                                        id_vasoCollegato = lista_documenti_vasche.get(k).getId_vaso();
                                                        id_vasca = lista_documenti_vasche.get(k).getId();
                                                        prodotto_vasca = lista_documenti_vasche.get(k).getCodice_prodotto();
                                                        qta_vasca = lista_documenti_vasche.get(k).getQta();

                                                        strSQL.add("INSERT INTO gen_vasi_vinari_mov (azienda,sotto_az,id_mov,id_vaso,tipo_mov,cod_oper,cod_tipo_vino,qta_mov,icqrf,cod_committente) VALUES (?,?,?,?,?,?,?,?,?,?)");
                                                        tipoSQL.add("insert");
                                                        lenghtBidimensionalArray.add(10);
                                                        lastID.add(false);
                                                        tipo_ins[iterator][0] = "string";
                                                        tipo_ins[iterator][1] = "string";
                                                        tipo_ins[iterator][2] = "int";
                                                        tipo_ins[iterator][3] = "int";
                                                        tipo_ins[iterator][4] = "int";
                                                        tipo_ins[iterator][5] = "string";
                                                        tipo_ins[iterator][6] = "string";
                                                        tipo_ins[iterator][7] = "double";
                                                        tipo_ins[iterator][8] = "string";
                                                        tipo_ins[iterator][9] = "string";

                                                        valore[iterator][0] = azienda;
                                                        valore[iterator][1] = sotto_az;
                                                        // Like @id_oper above, this names the variable that
                                                        // the preceding SET filled with the movement's id.
                                                        valore[iterator][2] = "@id_mov";
                                                        // The vessel's id, from the second column of the
                                                        // tank CSV, is stored in id_vaso.
                                                        valore[iterator][3] = id_vasoCollegato + "";
                                                        // tipo_mov is written as 0 for every tank movement,
                                                        // and cod_oper carries the header's operation code.
                                                        valore[iterator][4] = "0";
                                                        valore[iterator][5] = codice_operazione;
                                                        valore[iterator][6] = prodotto_vasca;
                                                        // The sign rule is the same as for the movement: a
                                                        // tank quantity of 50 becomes "-50.0" for VE and AU
                                                        // and "50.0" for AQ.
                                                        if (codice_operazione.toUpperCase().equals("VE"))
                                                        {
                                                            valore[iterator][7] = (-1.00 * qta_vasca) + "";
                                                        }
                                                        else if (codice_operazione.toUpperCase().equals("AQ"))
                                                        {
                                                            valore[iterator][7] = (qta_vasca) + "";
                                                        }
                                                        else if (codice_operazione.toUpperCase().equals("AU"))
                                                        {
                                                            valore[iterator][7] = (-1.00 * qta_vasca) + "";
                                                        }
                                                        valore[iterator][8] = icqrf;
                                                        valore[iterator][9] = codice_committente;

                                                        iterator++;
                                                    }
                                                }
                                            }

                                            // Lots are matched the same way as tanks and are
                                            // queued after all of this row's tank inserts.
                                            for (int k = 0; k < lista_documenti_lotti.size(); k++)
                                            {
                                                if (Objects.equals(lista_documenti_lotti.get(k).getAzienda(), FXMLDocumentController.GLOBAL_AZIENDA)
                                                        && Objects.equals(lista_documenti_lotti.get(k).getSotto_azienda(), FXMLDocumentController.GLOBAL_SOTTOAZZ)
                                                        && Objects.equals(lista_documenti_lotti.get(k).getIcqrf(), FXMLDocumentController.GLOBAL_ICQRF)
                                                        && Objects.equals(lista_documenti_lotti.get(k).getCodice_committente(), FXMLDocumentController.GLOBAL_CODCOMM))
                                                {
                                                    int id_rigadalotto = lista_documenti_lotti.get(k).getId_riga();

                                                    if (id_riga == id_rigadalotto)
                                                    {
                                                        id_lotto = lista_documenti_lotti.get(k).getId();
                                                        codice_lotto = lista_documenti_lotti.get(k).getCodice_lotto();
                                                        codice_artgestionale = lista_documenti_lotti.get(k).getCodice_articolo_gestionale();
                                                        qta_lotto = lista_documenti_lotti.get(k).getQta();

                                                        strSQL.add("INSERT INTO c_movimenti_lotti (azienda,sotto_az,icqrf,cod_committente,id_mov,cod_lotto,qta,mx_art) VALUES (?,?,?,?,?,?,?,?)");
                                                        tipoSQL.add("insert");
                                                        lenghtBidimensionalArray.add(8);
                                                        lastID.add(false);
                                                        tipo_ins[iterator][0] = "string";
                                                        tipo_ins[iterator][1] = "string";
                                                        tipo_ins[iterator][2] = "string";
                                                        tipo_ins[iterator][3] = "string";
                                                        tipo_ins[iterator][4] = "int";
                                                        tipo_ins[iterator][5] = "string";
                                                        tipo_ins[iterator][6] = "double";
                                                        tipo_ins[iterator][7] = "string";

                                                        valore[iterator][0] = azienda;
                                                        valore[iterator][1] = sotto_az;
                                                        valore[iterator][2] = icqrf;
                                                        valore[iterator][3] = codice_committente;
                                                        // The lot refers to @id_mov, so it attaches to this
                                                        // row's movement even with tank inserts queued in
                                                        // between.
                                                        valore[iterator][4] = "@id_mov";
                                                        valore[iterator][5] = codice_lotto;
                                                        if (codice_operazione.toUpperCase().equals("VE"))
                                                        {
                                                            valore[iterator][6] = (-1.00 * qta_lotto) + "";
                                                        }
                                                        else if (codice_operazione.toUpperCase().equals("AQ"))
                                                        {
                                                            valore[iterator][6] = (qta_lotto) + "";
                                                        }
                                                        else if (codice_operazione.toUpperCase().equals("AU"))
                                                        {
                                                            valore[iterator][6] = (-1.00 * qta_lotto) + "";
                                                        }
                                                        valore[iterator][7] = codice_artgestionale;
                                                        iterator++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // All statements go out together, and the batch is built and sent even when it is empty.
        String strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        // The command text dbInteraction#@ is placed before the JSON, and the reply comes back as
        // a plain string.
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

        // Only "#ERR:" with its colon counts as failure here, while the lookups above test "#ERR"
        // alone. Any other reply, even an empty one, is reported as "#OK".
        if (!data_select.contains("#ERR:"))
        {
            ret = "#OK";
        }
        else
        {
            ret = data_select;
        }

        return ret;
    }

    /**
     * Parses the header file. The first line is skipped as column titles, and each later line with
     * exactly 25 semicolon-separated fields becomes one entry. The first bad line stops reading
     * and returns a message naming it, and an empty string means every line passed. Lines with any
     * other number of fields are skipped silently.
     */
    private String ImportFileTestata(String csvFile)
    {
        // Clearing first means the list holds only this file's headers; after an error it keeps
        // the entries read before the bad line.
        lista_documenti_testata.clear();

        String ret = "";

        String line = "";
        String cvsSplitBy = ";";

        try
        {

            // try-with-resources closes the reader on every exit, including the break on a bad
            // line.
            try (BufferedReader br = new BufferedReader(new FileReader(csvFile)))
            {
                int count = 0;

                while ((line = br.readLine()) != null)
                {
                    // count is the line index with the title line as 0, so the first data line is
                    // reported as Riga:1.
                    if (count > 0)
                    {
                        // The limit -1 keeps trailing empty fields: "a;b;;" splits into 4 fields,
                        // not 2, so a line with empty last columns still passes the length check
                        // and reaches the missing-field checks.
                        String[] testata = line.split(cvsSplitBy, -1);

                        if (testata.length == 25)
                        {
                            try
                            {
                                // Numeric columns are parsed before the missing-field checks, so
                                // an empty id, series, number, reason or warehouse throws
                                // NumberFormatException and is reported through the catch, not as
                                // a missing-field message.
                                int id = Integer.parseInt(testata[0]);
                                String codice_operazione = (testata[1]);
                                String azienda = testata[2];
                                String sotto_azienda = testata[3];
                                String icqrf = testata[4];
                                String cod_committente = testata[5];
                                String data_operazione = testata[6];
                                String sigla_documento = testata[7];
                                int serie_documento = Integer.parseInt(testata[8]);
                                int numero_documento = Integer.parseInt(testata[9]);
                                int causale_documento = Integer.parseInt(testata[10]);
                                int magazzino_documento = Integer.parseInt(testata[11]);
                                String codiceCli_documento = testata[12];
                                String personaGiuridica_documento = testata[13];
                                String ragsoc_documento = testata[14];
                                String nomeCli_documento = testata[15];
                                String cognomeCli_documento = testata[16];
                                String indirizzoCli_documento = testata[17];
                                String capCli_documento = testata[18];
                                String codiceIstat_documento = testata[19];
                                String codiceISO_documento = testata[20];
                                String codiceFiscale = testata[21];
                                String pivaCli = testata[22];
                                String note_documento = testata[23];
                                String tipoCli_documento = testata[24];

                                // The checks run in column order, and the first empty field
                                // decides the message.
                                if (codice_operazione.equals(""))
                                {
                                    ret = "Codice operazione mancante  (Riga:" + count + " Foglio: Testata)";
                                    break;
                                }

                                if (azienda.equals(""))
                                {
                                    ret = "Azienda mancante  (Riga:" + count + " Foglio: Testata)";
                                    break;
                                }

                                if (sotto_azienda.equals(""))
                                {
                                    ret = "Sotto azienda mancante  (Riga:" + count + " Foglio: Testata)";
                                    break;
                                }

                                if (icqrf.equals(""))
                                {
                                    ret = "ICQRF mancante  (Riga:" + count + " Foglio: Testata)";
                                    break;
                                }

                                if (cod_committente.equals(""))
                                {
                                    ret = "Codice committente mancante  (Riga:" + count + " Foglio: Testata)";
                                    break;
                                }

                                if (data_operazione.equals(""))
                                {
                                    ret = "Data operazione mancante  (Riga:" + count + " Foglio: Testata)";
                                    break;
                                }
                                else
                                {
                                    // LocalDate.parse accepts only the ISO yyyy-MM-dd form. A
                                    // failure throws DateTimeParseException, caught below; a
                                    // success stores the date back in that same form.
                                    LocalDate data = LocalDate.parse(data_operazione);
                                    data_operazione = String.valueOf(data);
                                }

                                lista_documenti_testata.add(new ColumnDocumentiTestata(id, codice_operazione, azienda, sotto_azienda,
                                        icqrf, cod_committente, data_operazione, sigla_documento,
                                        serie_documento, numero_documento, causale_documento, magazzino_documento,
                                        codiceCli_documento, personaGiuridica_documento, ragsoc_documento, nomeCli_documento,
                                        cognomeCli_documento, indirizzoCli_documento, capCli_documento, codiceIstat_documento,
                                        codiceISO_documento, codiceFiscale, pivaCli, note_documento, tipoCli_documento));

                            }
                            catch (Exception ex)
                            {
                                // This message carries only the line number, with no sheet name.
                                ret = ex.toString() + " (Riga:" + count + "";
                                break;
                            }

                        }
                    }

                    count++;
                }
            }
        }
        catch (IOException ex)
        {
            // Only failures to open or read the file land here, for example a file removed after
            // it was chosen. The message is the exception text with no line number.
            ret = ex.toString();
        }

        return ret;
    }

    /**
     * Parses the rows file the same way as the header file, but expects 15 fields and labels its
     * messages Foglio: Righe. fromObservableListToDB uses id_testata in column 0 and the row id in
     * column 1 to join headers, tanks and lots.
     */
    private String ImportFileRighe(String csvFile)
    {
        lista_documenti_righe.clear();

        String ret = "";

        String line = "";
        String cvsSplitBy = ";";

        try
        {

            try (BufferedReader br = new BufferedReader(new FileReader(csvFile)))
            {
                int count = 0;

                while ((line = br.readLine()) != null)
                {
                    if (count > 0)
                    {
                        String[] testata = line.split(cvsSplitBy, -1);

                        if (testata.length == 15)
                        {
                            try
                            {
                                int id_testata = Integer.parseInt(testata[0]);
                                int id = Integer.parseInt(testata[1]);
                                String azienda = testata[2];
                                String sotto_azienda = testata[3];
                                String icqrf = testata[4];
                                String cod_committente = testata[5];
                                String tipo_movimento = testata[6];
                                String codice_prodotto = testata[7];
                                String nprotocollo_cert = testata[8];
                                // confezioni must be a whole number: "12.5" throws
                                // NumberFormatException and stops the file.
                                int confezioni = Integer.parseInt(testata[9]);
                                Float volume_nominale = Float.parseFloat(testata[10]);
                                // Decimal quantities need a dot, because Double.parseDouble
                                // rejects a comma as in "12,5".
                                double qta = Double.parseDouble(testata[11]);
                                double litri = Double.parseDouble(testata[12]);
                                String data_cert = testata[13];
                                String ente_cert = testata[14];

                                if (azienda.equals(""))
                                {
                                    ret = "Azienda mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                if (sotto_azienda.equals(""))
                                {
                                    ret = "Sotto azienda mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                if (icqrf.equals(""))
                                {
                                    ret = "ICQRF mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                if (cod_committente.equals(""))
                                {
                                    ret = "Codice committente mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                if (tipo_movimento.equals(""))
                                {
                                    ret = "Tipo movimento mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                if (codice_prodotto.equals(""))
                                {
                                    ret = "Codice prodotto mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                // data_cert and ente_cert are stored as read, without the date
                                // check that the header file gets.
                                lista_documenti_righe.add(new ColumnDocumentiRighe(id_testata, id, azienda, sotto_azienda, icqrf, cod_committente, tipo_movimento, codice_prodotto, nprotocollo_cert, confezioni, volume_nominale, qta, litri, data_cert, ente_cert));

                            }
                            catch (Exception ex)
                            {
                                ret = ex.toString() + " (Riga:" + count + " Foglio: Righe)";
                                break;
                            }

                        }
                    }
                    count++;
                }
            }
        }
        catch (IOException ex)
        {
            ret = ex.toString();
        }

        return ret;
    }

    /**
     * Parses the tanks file: 9 fields per line, with column 0 the row it belongs to, column 1 the
     * vessel id and column 2 the tank entry's own id. Reading, skipping and stopping follow the
     * header parser, and every message is labelled Foglio: Righe.
     */
    private String ImportFileVasche(String csvFile)
    {
        lista_documenti_vasche.clear();

        String ret = "";

        String line = "";
        String cvsSplitBy = ";";

        try
        {

            try (BufferedReader br = new BufferedReader(new FileReader(csvFile)))
            {
                int count = 0;

                while ((line = br.readLine()) != null)
                {
                    if (count > 0)
                    {
                        String[] testata = line.split(cvsSplitBy, -1);

                        if (testata.length == 9)
                        {
                            try
                            {
                                int id_riga = Integer.parseInt(testata[0]);
                                int id_vaso = Integer.parseInt(testata[1]);
                                int id = Integer.parseInt(testata[2]);
                                String azienda = testata[3];
                                String sotto_azienda = testata[4];
                                String icqrf = testata[5];
                                String cod_committente = testata[6];
                                String codice_prodotto = testata[7];
                                double qta = Double.parseDouble(testata[8]);

                                if (azienda.equals(""))
                                {
                                    ret = "Azienda mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                if (sotto_azienda.equals(""))
                                {
                                    ret = "Sotto azienda mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                if (icqrf.equals(""))
                                {
                                    ret = "ICQRF mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                if (cod_committente.equals(""))
                                {
                                    ret = "Codice committente mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                if (codice_prodotto.equals(""))
                                {
                                    ret = "Codice prodotto mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                // An entry is added only after all five text checks pass, so a bad
                                // line adds nothing before reading stops.
                                lista_documenti_vasche.add(new ColumnDocumentiVasche(id_riga, id_vaso, id, azienda, sotto_azienda, icqrf, cod_committente, codice_prodotto, qta));

                            }
                            catch (Exception ex)
                            {
                                ret = ex.toString() + " (Riga:" + count + " Foglio: Righe)";
                                break;
                            }

                        }
                    }
                    count++;
                }
            }
        }
        catch (IOException ex)
        {
            ret = ex.toString();
        }

        return ret;
    }

    /**
     * Parses the lots file, which also has 9 fields per line. Only the file name matched in
     * createWorker tells it apart from the tanks file, since a tanks line would pass this length
     * check too. Column 0 is the row id, column 6 the lot code, column 7 the article code and
     * column 8 the quantity.
     */
    private String ImportFileLotti(String csvFile)
    {
        lista_documenti_lotti.clear();

        String ret = "";

        String line = "";
        String cvsSplitBy = ";";

        try
        {

            try (BufferedReader br = new BufferedReader(new FileReader(csvFile)))
            {
                int count = 0;

                while ((line = br.readLine()) != null)
                {
                    if (count > 0)
                    {
                        String[] testata = line.split(cvsSplitBy, -1);

                        if (testata.length == 9)
                        {
                            try
                            {
                                int id_riga = Integer.parseInt(testata[0]);
                                int id = Integer.parseInt(testata[1]);
                                String azienda = testata[2];
                                String sotto_azienda = testata[3];
                                String icqrf = testata[4];
                                String cod_committente = testata[5];
                                String codice_lotto = testata[6];
                                String codice_articolo_gestionale = testata[7];
                                double qta = Double.parseDouble(testata[8]);

                                if (azienda.equals(""))
                                {
                                    ret = "Azienda mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                if (sotto_azienda.equals(""))
                                {
                                    ret = "Sotto azienda mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                if (icqrf.equals(""))
                                {
                                    ret = "ICQRF mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                if (cod_committente.equals(""))
                                {
                                    ret = "Codice committente mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                if (codice_lotto.equals(""))
                                {
                                    ret = "Codice prodotto mancante  (Riga:" + count + " Foglio: Righe)";
                                    break;
                                }

                                // The lot's own id from column 1 is stored, but the join uses
                                // id_riga.
                                lista_documenti_lotti.add(new ColumnDocumentiLotti(id_riga, id, azienda, sotto_azienda, icqrf, cod_committente, codice_lotto, codice_articolo_gestionale, qta));

                            }
                            catch (Exception ex)
                            {
                                ret = ex.toString() + " (Riga:" + count + " Foglio: Righe)";
                                break;
                            }

                        }
                    }
                    count++;
                }
            }
        }
        catch (IOException ex)
        {
            ret = ex.toString();
        }

        return ret;
    }

    /**
     * Opens the chooser in the user's home folder and lists only files matching *.csv; all four
     * expected file names end in .csv.
     */
    private static void configureFileChooser(FileChooser fileChooser)
    {
        fileChooser.setTitle("IMPORT FILE DOCUMENTI WBS");
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("CSV", "*.csv"));
    }

}
