/*
 * Runs a background loop that every five seconds queues a refresh on the JavaFX thread to fill the
 * controller's web view with news. Without internet the refresh hides the web view. Otherwise it
 * scrapes two news pages, keys each entry by its date, orders the entries newest first and loads
 * them as HTML with JavaScript off. startThread must run before stopTask, which interrupts the
 * loop. The loop only queues refreshes and does not wait for them to finish.
 */
package vin.Class;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.web.WebEngine;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;
import vin.controller.FXMLDocumentController;

public class News {
    
    Utility util=null;
    public Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    public JsonUtils jsonUtil = new JsonUtils();
    /**
     * Loop condition; cleared when the thread is interrupted while sleeping.
     */
    boolean flag=true;
    /**
     * Set by startThread and used by stopTask, so it is null until startThread runs.
     */
    Thread th=null;
    
    public News() {
        flag=true;

        try{
            util=new Utility();
        }catch(Exception e){
            util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",e.getMessage());
        }
    }

    public void startThread(FXMLDocumentController controller){                

        // Each call makes a new thread and overwrites th, so stopTask reaches only the latest one.
        th = new Thread(() -> {
            try {
                while(flag == true){
                    try {                
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                try {   

                                    // Without internet the view is hidden; nothing in this class
                                    // makes it visible again.
                                    if(!util.isInternetReachable()){
                                        
                                        controller.webview.setVisible(false);
                                    }
                                    else{
                                        SimpleDateFormat sdf;
                                        Map m = new HashMap();

                                        /*NEWS SU SIAN*/
                                        SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy");                        
                                        Document doc = Jsoup.connect("http://www.sian.it/portale-mipaaf/archivioNotizie.jsp?categoria=N").get();                        
                                        Elements e = doc.select("a.notizie-box");                                    

                                        // Each box's text must begin with a dd/MM/yyyy date, which
                                        // the first 10 characters supply.
                                        for(int i=0;i<e.size();i++){  

                                            Calendar cal = Calendar.getInstance();

                                            sdf = new SimpleDateFormat("HH:mm:ss.S");
                                            // The current time of day with milliseconds is
                                            // appended to form the key, so same-date entries stay
                                            // apart only when built in different milliseconds;
                                            // otherwise the later put replaces the earlier one in
                                            // m.
                                            String data=e.get(i).getElementsByClass("notizie-box").text().trim().substring(0, 10)+" "+sdf.format(cal.getTime());


                                            // A line break after the bold title puts the title on
                                            // its own line in the view.
                                            e.get(i).select("strong").after("<br>");

                                            Date date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.S").parse(data);

                                            m.put(date, e.get(i));
                                        }

                                        /*NEWS DEL PRODUTTORE*/                        
                                        doc = Jsoup.connect("http://vendor.example/news").get();                        
                                        Elements e2 = doc.select(".cmsNewslistComp-row");                                    
                                        Element newRowFN = null;
                                        List str2 = new ArrayList();

                                        for(int i=0;i<e2.size();i++){ 

                                            /*CONTROLLO SE CI SONO NEWS RIGUARDANTI QUESTO GESTIONALE*/
                                            String p = e2.get(i).select(".cmsFieldcategoriesComp").toString();
                                            // From the second page, only rows whose categories
                                            // field contains wbs, in any letter case, are taken.
                                            if(p.toLowerCase().contains("wbs")){                                             

                                                Calendar cal = Calendar.getInstance();

                                                sdf = new SimpleDateFormat("HH:mm:ss.S");
                                                String data=e2.get(i).getElementsByClass("cmsFieldtitleComp").text().trim().substring(0, 10)+" "+sdf.format(cal.getTime());

                                                newRowFN = doc.createElement("a class='notizie-box-FN'");

                                                // Title and summary are escaped before being wrapped
                                                // in markup, so only their text is copied, not the
                                                // page's HTML.
                                                newRowFN.append("<strong>"+Entities.escape(e2.get(i).getElementsByClass("cmsFieldtitleComp").text())+"</strong><br>"+Entities.escape(e2.get(i).getElementsByClass("cmsFieldsummaryComp").text()));

                                                Date date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.S").parse(data);
                                                m.put(date, newRowFN);
                                            }
                                        }

                                        //SORTARE E RIORDINARE LE DUE PAGINE IN BASE ALLA DATA
                                        Map<Date, Element> sortedMap = new TreeMap<Date, Element>(Collections.reverseOrder());

                                        // The TreeMap's reverse ordering puts the newest date
                                        // first; putAll copies every entry from m.
                                        sortedMap.putAll(m);

                                        Element newRowTotale = doc.createElement("divTotale");

                                        for (Map.Entry<Date, Element> entry : sortedMap.entrySet()) {

                                            Date key = entry.getKey();
                                            Element value = entry.getValue();                            

                                            str2.add(value);                                   

                                        }

                                        // Elements are joined through the list's toString, which
                                        // wraps them in brackets and separates them with a comma
                                        // and a space.
                                        newRowTotale.append(str2.toString());
                                        WebEngine webengine = controller.webview.getEngine();
                                        webengine.setJavaScriptEnabled(false);
                                        // Removing every [ and ] strips the list's brackets, and
                                        // any brackets inside the news text as well.
                                        webengine.loadContent(newRowTotale.toString().replace("[", "").replace("]", ""));

                                        // The dark stylesheet is read from a classpath resource.
                                        webengine.setUserStyleSheetLocation(getClass().getResource("/vin/css/styleweb_black.css").toString());

                                    }
                                } catch (ParseException ex) {
                                    Logger.getLogger(News.class.getName()).log(Level.SEVERE, null, ex);
                                } catch (IOException ex) {
                                    Logger.getLogger(News.class.getName()).log(Level.SEVERE, null, ex);
                                } 
                            }
                        });
                        // pause on the worker thread between refreshes
                        Thread.sleep(5000);

                    } catch (InterruptedException ex) {
                        // An interrupt during the sleep ends the loop; one arriving at another
                        // moment stays pending and ends the loop at the next sleep.
                        Logger.getLogger(News.class.getName()).log(Level.SEVERE, null, ex);
                        flag = false;
                    } catch (Exception ex) {         
                        ex.printStackTrace();
                    }  
                } 
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        th.start();
    }

    /**
     * Needs startThread to have run first; the loop stops at its next sleep, and a refresh already
     * queued still runs.
     */
    public void stopTask(){

        th.interrupt();

    }

    
    
    

}
