/*
 * Polls an update server every ten seconds on a background thread and shows the result on the
 * update button of FXMLDocumentController. Each pass sends up to three text requests through
 * Sk1SrvCommunicator to the controller's global IP and port: a version check, a files check and a
 * download-running check. Depending on the replies, the button is hidden, disabled with
 * download.gif, or enabled with an icon, and controller.flag_aggiornamento is set to
 * "start_update" or "start_download". stopTask interrupts the thread, which ends the loop.
 */
package vin.update;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;

import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;
import vin.controller.FXMLDocumentController;

public class Update {

    Utility util = null;
    public Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    public JsonUtils jsonUtil = new JsonUtils();
    /**
     * Loop condition; it is cleared only when the worker is interrupted.
     */
    boolean flag=true;
    Thread th = null;


    public Update(){
        this.flag=true;
        try {
            util = new Utility();
        } catch (Exception e) {
            util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",e.getMessage());
        }
    }

    /**
     * The controller's JavaFX nodes are changed on the FX thread, through Platform.runLater.
     */
    public void startThread(FXMLDocumentController controller)
    {
        th = new Thread(()->
        {
            try {
                while (flag)
                {
                    try {
                        // An empty reply hides the button. Any other reply is taken as the version
                        // text that appears in the tooltip below.
                        String versione_repository = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "check_server_update");
                        if(!versione_repository.equals(""))
                        {
                            String res2 = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "check_files_update");
                            // A files reply containing "#OK" leads to the start_update state. A
                            // reply with neither "#OK" nor "#ERR" leads to start_download. A reply
                            // containing "#ERR", without "#OK", changes nothing in this pass.
                            if(res2.contains("#OK")) {
                                String ret = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "check_download_update_running");
                                // A reply containing "#OK:" shows download.gif and disables the
                                // button; any other reply enables it.
                                if(!ret.contains("#OK:"))
                                {
                                    // The image is loaded on the worker thread; only the node
                                    // changes are posted to the FX thread.
                                    Image image = new Image(getClass().getResourceAsStream("/vin/images/refresh-button.png"));
                                    Platform.runLater(() -> {
                                    controller.imageview_aggiornamento.setImage(image);
                                    controller.btn_aggiornamento.setVisible(true);
                                    controller.btn_aggiornamento.setDisable(false);
                                    controller.flag_aggiornamento = "start_update";
                                    });
                                }else{
                                    Image image = new Image(getClass().getResourceAsStream("/vin/images/download.gif"));
                                    Platform.runLater(() -> {
                                    controller.imageview_aggiornamento.setImage(image);
                                    controller.btn_aggiornamento.setDisable(true);
                                    });
                                }
                            }
                            else if(!res2.contains("#ERR")){
                                String ret = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "check_download_update_running");
                                if(!ret.contains("#OK:"))
                                {
                                    Image image = new Image(getClass().getResourceAsStream("/vin/images/download-cloud.png"));
                                    Platform.runLater(() -> {
                                    controller.imageview_aggiornamento.setImage(image);
                                    controller.btn_aggiornamento.setVisible(true);
                                    Tooltip tooltip = new Tooltip();
                                    tooltip.setText("Nuova versione programma disponibile (" + versione_repository + ")");
                                    controller.btn_aggiornamento.setTooltip(tooltip);
                                    controller.flag_aggiornamento = "start_download";
                                    controller.btn_aggiornamento.setDisable(false);
                                    });
                                }
                                else{
                                    Image image = new Image(getClass().getResourceAsStream("/vin/images/download.gif"));
                                    Platform.runLater(() -> {
                                    controller.imageview_aggiornamento.setImage(image);
                                    controller.btn_aggiornamento.setDisable(true);
                                    });
                                }
                            }
                        }else{Platform.runLater(() -> controller.btn_aggiornamento.setVisible(false));}
                        // An exception other than an interrupt, thrown by a request or by image
                        // loading, reaches the outer catch, which logs it and ends the polling
                        // thread.
                        th.sleep(10000);
                    }catch (InterruptedException ex)
                    {
                        // Clearing flag makes the loop end after an interrupt.
                        this.flag=false;
                    }
                }
            }catch (Exception ex){ex.printStackTrace();}
        });
        th.start();
    }

    //CLOSE TASK
    public void stopTask()
    {
        th.interrupt();
    }
}
