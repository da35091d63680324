/*
 * Controller of the member (socio) configuration form, with text fields, check boxes, a pair of
 * gender radio buttons and a member table injected from FXML. The working path is the lookup:
 * btnCercaSocio opens the customer/supplier search as a modal window, waits for it to close and
 * copies the chosen code into the conferente field.
 */
package vin.controller;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextField;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONException;

public class ConfTabellaSocioController implements Initializable {

    @FXML
    private TextField editText_conferente;
    @FXML
    private JFXCheckBox chk_fornitorenonassociato;
    @FXML
    private JFXCheckBox chk_socioconfparte;
    @FXML
    private JFXTextField editText_provrifviticomune;
    @FXML
    private JFXTextField editText_provrifvitiprov;
    @FXML
    private JFXCheckBox chk_dittaind;
    @FXML
    private JFXRadioButton chk_femmina;
    /**
     * Groups the maschio and femmina radio buttons so that selecting one clears the other.
     */
    @FXML
    private ToggleGroup gruppo;
    @FXML
    private JFXRadioButton chk_maschio;
    @FXML
    private JFXTextField editText_supvitataprodproprieta;
    @FXML
    private JFXTextField editText_vitataprodaltrotitolo;
    @FXML
    private JFXTextField editText_comuneraccuve;
    @FXML
    private JFXTextField editText_provinciaraccuve;
    @FXML
    private JFXTextField editText_istatraccuve;
    /**
     * Table and columns are declared with wildcard types and get no cell value factories in this
     * class.
     */
    @FXML
    private TableView<?> table;
    @FXML
    private TableColumn<?, ?> column_id;
    @FXML
    private TableColumn<?, ?> column_codfisc;
    @FXML
    private TableColumn<?, ?> column_partitaiva;
    @FXML
    private TableColumn<?, ?> column_coddichisupvitate;
    @FXML
    private TableColumn<?, ?> column_superficie;

    @FXML
    void btnCercaSocio(ActionEvent event) throws IOException, FileNotFoundException, URISyntaxException, JSONException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchCliente.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("CLIENTI/FORNITORI");
        stage.setScene(new Scene(loader.load()));

        // The controller is available only after load() has run, which is why it is fetched after
        // the scene is built.
        SearchClientiController controller = loader.getController();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
        // Read after showAndWait returns, so it holds whatever the search window kept at closing,
        // which is written into the field even when empty.
        String codice = controller.getCodice();
        editText_conferente.setText(codice);
    }

    @FXML
    void btnSalvaForm(ActionEvent event) {

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

}
