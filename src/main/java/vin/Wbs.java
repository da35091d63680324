/*
 * JavaFX entry point. start creates a Utility and its log file, then builds the window in one of
 * two ways. When def is 0 it uses fixed values; otherwise it reads nine raw launch parameters,
 * checks the server with a release query, loads the main FXML and hands every value to
 * FXMLDocumentController. In both branches the controller calls run in the same order,
 * setVariabili, setTabsNavigator and startUpdate, before the stage is shown. serverRelease and
 * labelAziendale are public and static, readable from any class after startup.
 */
package vin;

import java.awt.HeadlessException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.json.JSONException;

import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.Utility;
import vin.controller.FXMLDocumentController;
import vin.update.Update;

public class Wbs extends Application {

    public static Logger log = Logger.getLogger(Wbs.class.getName());
    /**
     * Used only by getServerRelease for the release query.
     */
    vin.Comunicator.Sk1SrvCommunicator sk1Comm = new vin.Comunicator.Sk1SrvCommunicator();
    /**
     * Filled with the server's reply during startup; it stays empty when def is 0.
     */
    public static String serverRelease = "";
    Utility util;
    /**
     * Selects the startup branch: 0 uses fixed values, and any other value reads the launch
     * parameters.
     */
    int def = 1;
    public static String labelAziendale="";
    public static String VERSION = "4.0.02";
    public static Update upd = null;

    /**
     * Assigned after the close handler is registered. The handler reads it only when the window
     * closes, by which time it is set.
     */
    FXMLDocumentController controller = null;

    @Override
    public void start(Stage stage) throws Exception {
        try {
            Application.Parameters params = getParameters();
            // Created first, so the catch block at the end can write to the log.
            util = new Utility();
            util.createFileLog();
            FXMLLoader loader = null;
            Parent rootLayout = null;
            if (def == 0) {
                labelAziendale = "DEBUG";
                loader = new FXMLLoader(getClass().getResource("/vin/view/FXML.fxml"));
                rootLayout = (Parent) loader.load();
                Scene scene = new Scene(rootLayout, Color.BISQUE);
                stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/wbslogo16.png")));
                stage.setScene(scene);
                stage.initStyle(StageStyle.DECORATED);
                stage.setMaximized(true);
                stage.resizableProperty().setValue(Boolean.TRUE);

                stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                    public void handle(WindowEvent event) {
                        controller.closeProgram();
                    }
                });

                // FXMLLoader creates the controller during load, so this must follow
                // loader.load().
                controller = loader.getController();
                controller.setVariabili("IMP", "1", "NA2963", "", "localhost", 1175, "1", "DX", "VINUNOV","Admin", "", "");
                controller.setTabsNavigator();

                controller.startUpdate();
                stage.show();
            } else {
                List<String> parameters = params.getRaw();
                // With no parameters, an error dialog is shown and the process exits with status
                // 0.
                if (parameters.isEmpty()) {
                    JOptionPane.showMessageDialog(null, "Errore Server WBS !\nIl programma viene arrestato.", "Sk1 Client", JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                } else {
                    // Expected order: azienda, sotto_az, icqrf, codcomm, ip, port, magazzino,
                    // tipo_provenienza, then one combined field. "#@" in azienda, icqrf or codcomm
                    // means an empty value.
                    String azienda = parameters.get(0);
                    if (azienda.equals("#@")) {
                        azienda = "";
                    }
                    String sotto_az = parameters.get(1);
                    String icqrf = parameters.get(2);
                    if (icqrf.equals("#@")) {
                        icqrf = "";
                    }
                    String codcomm = parameters.get(3);
                    if (codcomm.equals("#@")) {
                        codcomm = "";
                    }
                    String ip = parameters.get(4);
                    // A non-numeric port raises NumberFormatException, which the catch at the end
                    // writes to the log.
                    int port = Integer.parseInt(parameters.get(5));
                    String magazzino = parameters.get(6);
                    String tipo_provenienza = parameters.get(7);
                    // Quotes are removed, then the text is split on "#@" into codice_mexal,
                    // utente, qta and lotto in that order. For example, "ART1#@u1#@5#@L7" gives
                    // "ART1", "u1", "5" and "L7". Pieces after the first are trimmed, and missing
                    // pieces keep their defaults, so qta stays "0.0".
                    String codice_mexal_utente = parameters.get(8).replace("\"", "");

                    String[] art = codice_mexal_utente.split("#@");
                    String codice_mexal = "";
                    String utente = "";
                    String lotto = "";
                    String qta = "0.0";
                    for (int i = 0; i < art.length; i++) {
                        switch (i) {
                            case 0:
                                String j = "";
                                if (codice_mexal.equals("#@")) {
                                    codice_mexal = "";
                                } else {
                                    codice_mexal = art[i];
                                }
                                break;
                            case 1:
                                utente = art[i].trim();
                                break;
                            case 2:
                                qta = art[i].trim();
                                break;
                            case 3:
                                lotto = art[i].trim();
                                break;
                        }
                    }

                    // The server must answer before the window loads. An "#ERR:" reply ends the
                    // program, while an exception is logged and startup continues.
                    getServerRelease(ip, port);

                    loader = new FXMLLoader(getClass().getResource("/vin/view/FXML.fxml"));
                    rootLayout = (Parent) loader.load();

                    // For example, azienda "A", sotto_az "1", icqrf "X", magazzino "2" and codcomm
                    // "C" give "A(1) X(2) C".
                    labelAziendale=azienda + "("+sotto_az+") "+icqrf+"("+magazzino+") "+codcomm;
                    
                    Scene scene = new Scene(rootLayout, Color.BISQUE);
                    stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/wbslogo16.png")));
                    stage.setScene(scene);
                    stage.initStyle(StageStyle.DECORATED);
                    stage.setMaximized(true);

                    stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                        public void handle(WindowEvent event) {
                            controller.closeProgram();
                        }
                    });

                    controller = loader.getController();
                    controller.setVariabili(azienda, sotto_az, icqrf, codcomm, ip, port, magazzino, tipo_provenienza, codice_mexal, utente, qta, lotto);
                    controller.setTabsNavigator();

                    controller.startUpdate();
                    stage.show();
                }

            }
        } catch (JSONException | HeadlessException | NumberFormatException | URISyntaxException e) {
            util.writeLog(e.toString());
        }
    }

    public static void main(String[] args) {
        // launch calls start on the JavaFX application thread, and args become
        // getParameters().getRaw().
        launch(args);
    }

    /**
     * Stores the server's reply in serverRelease and returns true, or returns false when an
     * exception is caught. On an "#ERR:" reply it logs the error, shows an error dialog and exits
     * the process before returning.
     */
    private boolean getServerRelease(String ip, int port) throws IOException, URISyntaxException {
        boolean val = true;
        try {
            serverRelease = sk1Comm.ServerEsecuteRequest(ip, port, "server_release");
            if (serverRelease.contains("#ERR:")) {
                util.writeLog("Errore sulla comunicazione con il server.\nIl programma non è connesso con il server. Andare su Parametri/Opzioni");
                JOptionPane.showMessageDialog(null, "Errore sulla comunicazione con il server.\nIl programma non è connesso con il server. Andare su Parametri/Opzioni", "Sk1 Client", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
                val = false;
            }
        } catch (Exception ex) {
            log.error("Class:Wbs - getServerRelease() " + ex.toString());
            util.writeLog(ex.toString());
            val = false;
        }
        return val;
    }

}
