/*
 * Creates the news service when the HOME tab's view is loaded and starts it with this controller,
 * whose scroller and masonery fields it fills with cards.
 */
package vin.controller;

import com.jfoenix.controls.JFXMasonryPane;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ScrollPane;

import vin.update.ServiceNews;

/**
 * HOME tab (news.fxml): starts the news service, which puts its cards in a new masonery inside
 * scroller on every pass. FXMLDocumentController.closeProgram stops the service through srv.
 */
public class NewsController implements Initializable {

    @FXML
    public ScrollPane scroller;

    @FXML
    public JFXMasonryPane masonery;

    /**
     * Null until initialize runs.
     */
    public ServiceNews srv;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        srv = new ServiceNews();
        srv.startThread(this);
    }
}
