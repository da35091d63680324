/*
 * Polls two web pages on a background thread and turns their news entries into cards for a masonry
 * pane owned by NewsController. startThread builds each card off the FX thread: an AnchorPane
 * holding a narrow coloured strip with a rotated source label, plus a VBox with a title and a
 * summary that opens the source page in the system browser when clicked. Cards from both sources
 * share one map keyed by a Date built from the item's day plus the current time, then go into
 * newsNodes sorted newest first. A fresh JFXMasonryPane filled from newsNodes is then installed
 * into the controller's scroller on the FX thread, and the worker pauses ten seconds before the
 * next pass. stopTask interrupts the worker and needs startThread to have assigned th first.
 */
package vin.update;

import com.jfoenix.controls.JFXMasonryPane;
import com.jfoenix.controls.JFXScrollPane;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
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

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import vin.controller.NewsController;

public class ServiceNews {

    /**
     * Loop condition for the worker; it is set to true in the constructor and no code in this
     * class sets it to false, so the loop ends only through an interrupt.
     */
    boolean flag = true;
    /**
     * The worker thread; it stays null until startThread runs, so stopTask must come after
     * startThread.
     */
    Thread th = null;

    public ServiceNews() {
        this.flag = true;
    }

    /**
     * Cards of the latest pass in display order. The worker clears and refills this list on each
     * pass, and the FX thread reads it in the runLater task.
     */
    ObservableList<Node> newsNodes = FXCollections.observableArrayList();
    /**
     * Pass counter, incremented once per pass and used as the id of the new masonry pane; for
     * example, the third pass gives the id "3".
     */
    int idincr = 0;

    /**
     * Each pass clears newsNodes, refills it off the FX thread, then hands it to Platform.runLater.
     * A network or date-parse exception is logged and the pass is retried after the pause; an
     * interrupt ends the loop.
     */
    public void startThread(NewsController controller) {

        th = new Thread(() -> {
            try {
                while(flag) {
                    try {
                    idincr ++;
                    // Keyed by date; an item whose Date is already taken is moved one millisecond
                    // later so that no item is overwritten.
                    Map<Date,AnchorPane> m = new HashMap<Date,AnchorPane>();
                    SimpleDateFormat sdf = null;
                    sdf = new SimpleDateFormat("dd/MM/yyyy");
                    Document doc = null;
                    Elements e = null;
                    // The list is emptied before scraping. If the pass then fails, no runLater is
                    // posted, so the pane already on screen stays as it was.
                    newsNodes.clear();
                    // Blocking fetch of the first source. An IOException here skips the rest of
                    // the pass, including the second source.
                    doc = Jsoup.connect("http://www.news-vendor.example/news").get();
                    // Each row matched here is one candidate news entry of the first source.
                    Elements e2 = doc.select(".cmsNewslistComp-row");
                    List<Elements> list = new ArrayList<>();
                    Element newRowFN = null;
                    for (int i=0; i<e2.size(); i++)
                    {
                        String p = e2.get(i).select(".cmsFieldcategoriesComp").toString();
                        // Only rows whose category block contains "wbs", in any case, become
                        // cards. toString gives the block's HTML, so markup is searched as well as
                        // text.
                        if(p.toLowerCase().contains("wbs"))
                        {
                            AnchorPane panAnch = new AnchorPane();
                            panAnch.setPrefSize(350.0, 128.0);
                            // Card root: 350 by 128 preferred size, white, with a drop shadow.
                            panAnch.setStyle(
                                    "-fx-background-color: white; -fx-effect: dropshadow(gaussian, rgb(0.0, 0.0, 0.0, 0.15), 6.0, 0.7, 0.0,1.5);");
                            //inside del rettangolo
                            StackPane inside = new StackPane();
                            inside.setPrefSize(45.0, 128.0);
                            inside.setMaxSize(45.0, 128.0);
                            // The 45-pixel strip is pinned to the card's left, top and bottom
                            // edges. Green marks this source; the second source uses orange.
                            inside.setStyle("-fx-background-color:#00A65A;");
                            AnchorPane.setLeftAnchor(inside, 0.0);
                            AnchorPane.setTopAnchor(inside, 0.0);
                            AnchorPane.setBottomAnchor(inside, 0.0);
                            //rotated panel
                            AnchorPane panins = new AnchorPane();
                            AnchorPane.setLeftAnchor(panins, 0.0);
                            AnchorPane.setTopAnchor(panins, 0.0);
                            AnchorPane.setBottomAnchor(panins, 0.0);
                            AnchorPane.setTopAnchor(panins, 0.0);
                            //VBOX CONTENTENTE IL RESTO
                            VBox vb = new VBox();
                            // The text column starts 50 pixels in, leaving a 5-pixel gap after the
                            // 45-pixel strip, and stretches to the other three edges.
                            AnchorPane.setLeftAnchor(vb, 50.0);
                            AnchorPane.setTopAnchor(vb, 0.0);
                            AnchorPane.setBottomAnchor(vb, 0.0);
                            AnchorPane.setRightAnchor(vb, 0.0);
                            //QUI SI METTE IL NOME DEL DOCUMENTO
                            Label setter = new Label();
                            setter.setText("F&N");
                            // The -90 rotation turns the source label so it reads bottom to top
                            // inside the narrow strip.
                            setter.setStyle("-fx-rotate: -90;-fx-font-size: 20; -fx-font-weight: bold; -fx-text-fill:#FFFFFF;");
                            setter.setAlignment(Pos.CENTER);
                            AnchorPane.setLeftAnchor(setter, 0.0);
                            AnchorPane.setTopAnchor(setter, 0.0);
                            AnchorPane.setBottomAnchor(setter, 0.0);
                            AnchorPane.setTopAnchor(setter, 0.0);
                            //QUI VA IL NOME DEL file
                            Label lb_title = new Label();
                            lb_title.setStyle("-fx-font-size: 20; -fx-font-weight: bold;");
                            //QUI VA LA DESCRIZIONE DEL FILE
                            Label lb_down = new Label();
                            lb_down.setStyle("-fx-font-size: 16;");
                            lb_down.setWrapText(true);
                            lb_down.setMaxWidth(Double.MAX_VALUE);
                            lb_title.setMaxWidth(Double.MAX_VALUE);
                            // Fixing the title height at 50 makes every card's summary start at
                            // the same offset.
                            lb_title.setMinHeight(50);
                            lb_title.setMaxHeight(50);
                            Calendar cal = Calendar.getInstance();
                            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss.S");
                            // The title text is expected to begin with a dd/MM/yyyy date; only its
                            // first ten characters are used.
                            String data = e2.get(i).getElementsByClass("cmsFieldtitleComp").text().trim();
                            // The current time of day is appended so that items from the same day
                            // get different keys and keep scrape order within the day. Example:
                            // "12/03/2020 Foo" becomes "12/03/2020 14:05:33.7". Items created in
                            // the same millisecond are shifted apart before insertion.
                            data = data.substring(0,10)+" "+ sdf2.format(cal.getTime());
                            // If those ten characters are not a date, parse throws ParseException.
                            // The inner catch logs it, the rest of this pass is dropped, and the
                            // next pass starts after the pause.
                            Date date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.S").parse(data);
                            //MettiCorpoEtitolo
                            Element el = e2.get(i).getElementsByClass("cmsFieldsummaryComp").first();
                            String er = e2.get(i).getElementsByClass("cmsFieldtitleComp").text().trim();
                            String sum = el.text().trim();
                            lb_down.setText(sum);
                            lb_title.setText(er);
                            // Clicking the summary opens the first source's list page, not a page
                            // for this item. The new thread keeps Desktop.browse off the FX
                            // thread. If Desktop or its BROWSE action is unsupported, the click
                            // does nothing, and a failure is only logged.
                            lb_down.setOnMouseClicked(new EventHandler() {
                                @Override
                                public void handle(Event event) {
                                    new Thread(() -> {
                                    Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                                    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                                        try
                                        {
                                            URL url = new URL("http://www.news-vendor.example/news");
                                            URI uri = url.toURI();
                                            desktop.browse(uri);
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    }).start();
                                }
                            });
                            //AGGIUNTA DEI NODI AL PANEL CHE SI GIRA
                            panins.getChildren().add(setter);
                            //AGGIUNTA AL PANEL SX COLORATO
                            inside.getChildren().add(panins);
                            //AGGIUNTA AL PANEL CONTENENTE TESTO
                            vb.getChildren().add(lb_title);
                            vb.getChildren().add(lb_down);
                            //INSERIMMENTO NODI AL PANEL PRINCIPALE
                            panAnch.getChildren().add(inside);
                            panAnch.getChildren().add(vb);
                            // Example: if two items both come to 14:05:33.007, the second is moved
                            // to .008, and a third would go to .009.
                            while (m.containsKey(date)) {
                                date = new Date(date.getTime() + 1);
                            }
                            m.put(date, panAnch);
                        }

                    }
                    // The second source is fetched only after the first succeeded. Its cards go
                    // into the same map, so the two sources are mixed together by date.
                    doc = Jsoup.connect("http://www.sian.it/portale-mipaaf/archivioNotizie.jsp?categoria=N").get();
                    e = doc.select("a.notizie-box");
                    for (int i=0; i<e.size(); i++)
                    {
                        AnchorPane panAnch = new AnchorPane();
                        panAnch.setPrefSize(350.0, 128.0);
                        panAnch.setStyle(
                                "-fx-background-color: white; -fx-effect: dropshadow(gaussian, rgb(0.0, 0.0, 0.0, 0.15), 6.0, 0.7, 0.0,1.5);");
                        //inside del rettangolo
                        StackPane inside = new StackPane();
                        inside.setPrefSize(45.0, 128.0);
                        inside.setMaxSize(45.0, 128.0);
                        // Orange strip, marking this source.
                        inside.setStyle("-fx-background-color: #F39C12;");
                        AnchorPane.setLeftAnchor(inside, 0.0);
                        AnchorPane.setTopAnchor(inside, 0.0);
                        AnchorPane.setBottomAnchor(inside, 0.0);
                        //rotated panel
                        AnchorPane panins = new AnchorPane();
                        AnchorPane.setLeftAnchor(panins, 0.0);
                        AnchorPane.setTopAnchor(panins, 0.0);
                        AnchorPane.setBottomAnchor(panins, 0.0);
                        AnchorPane.setTopAnchor(panins, 0.0);
                        //VBOX CONTENTENTE IL RESTO
                        VBox vb = new VBox();
                        AnchorPane.setLeftAnchor(vb, 50.0);
                        AnchorPane.setTopAnchor(vb, 0.0);
                        AnchorPane.setBottomAnchor(vb, 0.0);
                        AnchorPane.setRightAnchor(vb, 0.0);
                        //QUI SI METTE IL NOME DEL DOCUMENTO
                        Label setter = new Label();
                        setter.setText("SIAN");
                        setter.setStyle("-fx-rotate: -90;-fx-font-size: 20; -fx-font-weight: bold; -fx-text-fill:#FFFFFF;");
                        setter.setAlignment(Pos.CENTER);
                        AnchorPane.setLeftAnchor(setter, 0.0);
                        AnchorPane.setTopAnchor(setter, 0.0);
                        AnchorPane.setBottomAnchor(setter, 0.0);
                        AnchorPane.setTopAnchor(setter, 0.0);
                        //QUI VA IL NOME DEL file
                        Label lb_title = new Label();
                        lb_title.setStyle("-fx-font-size: 20; -fx-font-weight: bold;");
                        //QUI VA LA DESCRIZIONE DEL FILE
                        Label lb_down = new Label();
                        lb_down.setStyle("-fx-font-size: 16;");
                        lb_down.setWrapText(true);
                        lb_down.setMaxWidth(Double.MAX_VALUE);
                        lb_title.setMaxWidth(Double.MAX_VALUE);
                        lb_title.setMinHeight(50);
                        lb_title.setMaxHeight(50);
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss.S");
                        // A br element is put after each strong element in the box. Jsoup's text()
                        // turns br into whitespace, so the bold part is kept apart from the text
                        // that follows it.
                        e.get(i).select("strong").after("<br>");
                        // getElementsByClass also matches the box itself, so this is the box's
                        // whole text, and its first ten characters must be the date.
                        String data = e.get(i).getElementsByClass("notizie-box").text().trim();
                        data = data.substring(0,10)+" "+ sdf2.format(cal.getTime());
                        Date date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.S").parse(data);
                        //MettiCorpoEtitolo
                        String er = e.get(i).text().trim();
                        // The body starts five characters after the start of "NEWS"; the title is
                        // everything before that. Example: "01/02/2020 NEWS Foo bar" has "NEWS" at
                        // index 11, so the split is at 16, giving the title "01/02/2020 NEWS " and
                        // the body "Foo bar". If "NEWS" is absent, indexOf returns -1 and the
                        // split is at index 4.
                        String corpo = er.substring(er.indexOf("NEWS")+5, er.length());
                        String title = er.substring(0,er.indexOf("NEWS")+5);
                        lb_down.setText(corpo);
                        lb_title.setText(title);
                        // Same click handling as the first source, opening the second source's
                        // archive page instead.
                        lb_down.setOnMouseClicked(new EventHandler() {
                            @Override
                            public void handle(Event event) {
                                new Thread(() -> {
                                Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                                if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                                    try
                                    {
                                        URL url = new URL("http://www.sian.it/portale-mipaaf/archivioNotizie.jsp?categoria=N");
                                        URI uri = url.toURI();
                                        desktop.browse(uri);
                                    }
                                    catch (URISyntaxException | IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                }).start();
                            }
                        });
                        //AGGIUNTA DEI NODI AL PANEL CHE SI GIRA
                        panins.getChildren().add(setter);
                        //AGGIUNTA AL PANEL SX COLORATO
                        inside.getChildren().add(panins);
                        //AGGIUNTA AL PANEL CONTENENTE TESTO
                        vb.getChildren().add(lb_title);
                        vb.getChildren().add(lb_down);
                        //INSERIMMENTO NODI AL PANEL PRINCIPALE
                        panAnch.getChildren().add(inside);
                        panAnch.getChildren().add(vb);
                        while (m.containsKey(date)) {
                            date = new Date(date.getTime() + 1);
                        }
                        m.put(date, panAnch);
                    }
                    // The reversed comparator sorts the newest Date first. The keys are already
                    // unique after the shifting, so putAll keeps every card.
                    Map<Date, AnchorPane> sortedMap = new TreeMap<Date,AnchorPane>(Collections.reverseOrder());
                    sortedMap.putAll(m);
                    for (Map.Entry<Date, AnchorPane> entry : sortedMap.entrySet())
                    {
                        newsNodes.add(entry.getValue()); // aggiunge la lista dei nodi della masonery
                    }
                    // The UI is touched only on the FX thread. newsNodes is a shared field and is
                    // cleared on the next pass, so a slow runLater could read a list that is being
                    // refilled.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run()
                        {
                            //SE varia un Nodo rifare tutta la masonery
                            Platform.runLater(() -> controller.scroller.requestLayout());
                            // Each pass builds a new pane and swaps it in whole, instead of
                            // changing the children of the pane already shown.
                            controller.masonery = new JFXMasonryPane();
                            controller.masonery.setId(idincr+"");

                            controller.masonery.getChildren().removeAll();
                            controller.masonery.getChildren().addAll(newsNodes);
                            controller.scroller.setContent(controller.masonery);
                            controller.scroller.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED);
                            controller.scroller.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED);
                            // Fitting to the scroller's width lets the masonry pane lay out its
                            // cards across the visible width.
                            controller.scroller.setFitToWidth(true);
                            controller.scroller.setFitToHeight(true);
                            JFXScrollPane.smoothScrolling(controller.scroller);
                        }
                    });
                    } catch (IOException | ParseException ex) {
                        ex.printStackTrace();
                    }
                    // th.sleep is the static Thread.sleep, so it pauses the worker itself. The
                    // pause also follows a failed pass.
                    th.sleep(10000);
                }
            } catch (InterruptedException ex) {
                // An interrupt during the sleep lands here and ends the loop; the interrupt status
                // is then set again on th.
                if(th != null)
                    th.interrupt();
            }
        });
        th.start();
    }

    //CLOSE TASK
    public void stopTask(){
        // This does not stop a pass that is running. The next Thread.sleep then throws at once,
        // because the interrupt status is still set.
        th.interrupt();
    }

}
