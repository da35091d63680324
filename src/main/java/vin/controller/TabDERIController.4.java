package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CheckBoxTableCell;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompletaImbottigliato;
import vin.Class.ColumnTablePoolSimple;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCDERI;
import vin.Class.EditingCellDoubleSDERI;
import vin.Class.EditingCellIntegerADERI;
import vin.Class.EditingCellIntegerADERIC;
import vin.Class.EditingCellIntegerDADERI;
import vin.Class.EditingCellIntegerDADERIC;
import vin.Class.EditingCellLottoCDeri;
import vin.Class.EditingCellLottoSDeri;
import vin.Class.EditingCellStringFascette;
import vin.Class.EditingCellStringLotto;
import vin.Class.IdoneitaImbSfuso;
import vin.Uility.Utility;

public class TabDERIController implements Initializable {

    String stato_fisico = "";


    //DERIVAZIONI
    @FXML
    public TextArea txtArea_note_deri;
    @FXML
    public ComboBox cmbx_idoneita_deri;

    @FXML
    public TextField editText_prodottoS_deri, editText_prodottodescrS_deri, editText_prodottoC_deri,
            editText_prodottodescrC_deri;
    @FXML
    public VBox v_boxlottiC_deri, v_boxvascaC_deri, v_boxlottiS_deri, v_boxvascaS_deri;

    @FXML
    TableColumn<ColumnTableOperazioniCantina, Boolean> checked;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, Integer> column_id;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, Integer> column_progressivo;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, String> column_data;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, String> column_operazione;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, String> column_codicetipovino;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, Double> column_qta;

    //S
    @FXML
    TableColumn<ColumnTablePoolSimple, Integer> column_idvascaS_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, String> column_codicevascaS_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, String> column_descrvascaS_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, Double> column_qtavascaKgS_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, Double> column_qtavascaLS_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, Double> column_capacitavascaS_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, Double> column_giacenzavascaS_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, Boolean> column_invioS_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, Double> column_capacitaS_deri;
    //C
    @FXML
    TableColumn<ColumnTablePoolSimple, Integer> column_idvascaC_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, String> column_codicevascaC_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, String> column_descrvascaC_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, Double> column_qtavascaKgC_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, Double> column_qtavascaLC_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, Double> column_capacitavascaC_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, Double> column_giacenzavascaC_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, Boolean> column_invioC_deri;
    @FXML
    TableColumn<ColumnTablePoolSimple, Double> column_capacitaC_deri;

    //S
    @FXML
    TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_codicemxS_deri;
    @FXML
    TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_codicelottoS_deri;
    @FXML
    TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_descrizionelottoS_deri;
    @FXML
    TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_serieS_deri;
    @FXML
    TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_aS_deri;
    @FXML
    TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_daS_deri;
    @FXML
    TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_totaleS_deri;
    @FXML
    TableColumn<ColumnTablePoolCompletaImbottigliato, Double> column_qtalottoS_deri;
    //C
    @FXML
    TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_codicemxC_deri;
    @FXML
    TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_codicelottoC_deri;
    @FXML
    TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_descrizionelottoC_deri;
    @FXML
    TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_serieC_deri;
    @FXML
    TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_aC_deri;
    @FXML
    TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_daC_deri;
    @FXML
    TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_totaleC_deri;

    /**
     * Initializes the controller class.
     */
    public void initialize(URL url, ResourceBundle rb) {
        try {
            HashMap lis = FXMLDocumentController.util.getParameters();
            GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");

            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");

            if (!GESTIONE_VASCHE) {

                column_capacitavascaC_deri.setVisible(false);
                column_capacitavascaS_deri.setVisible(false);
                column_giacenzavascaC_deri.setVisible(false);
                column_giacenzavascaS_deri.setVisible(false);
            }

            resetta();

            editText_prodottoS_deri.setEditable(true);
            editText_prodottoC_deri.setEditable(true);

            invisibleVBoxDeri();

            refreshLista();

            checked.setCellValueFactory(
                    new PropertyValueFactory<>("checked")
            );
            column_id.setCellValueFactory(
                    new PropertyValueFactory<>("column_id")
            );
            column_data.setCellValueFactory(
                    new PropertyValueFactory<>("column_data")
            );
            column_operazione.setCellValueFactory(
                    new PropertyValueFactory<>("column_operazione")
            );
            column_codicetipovino.setCellValueFactory(
                    new PropertyValueFactory<>("column_codicetipovino")
            );
            column_qta.setCellValueFactory(
                    new PropertyValueFactory<>("column_qta")
            );
            column_progressivo.setCellValueFactory(
                    new PropertyValueFactory<>("column_progressivo")
            );

            checked.setCellFactory(
                    new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(
                        TableColumn<ColumnTableOperazioniCantina, Boolean> column) {
                    return new CheckBoxTableCell<>();
                }
            });

            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> cellfacddetetica
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellIntegerADERIC(this);

            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> celldfacdetedtica
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellIntegerDADERIC(this);

            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> cellFacddtoryetic
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellStringFascette(null);

            Callback<TableColumn<ColumnTablePoolSimple, Boolean>, TableCell<ColumnTablePoolSimple, Boolean>> cellFactorcydddgiacenza
                    = (TableColumn<ColumnTablePoolSimple, Boolean> p) -> new EditingCellBoolean();

            Callback<TableColumn<ColumnTablePoolSimple, Double>, TableCell<ColumnTablePoolSimple, Double>> cellfacetderi
                    = (TableColumn<ColumnTablePoolSimple, Double> p) -> new EditingCellDoubleSDERI(this);

            Callback<TableColumn<ColumnTablePoolSimple, Double>, TableCell<ColumnTablePoolSimple, Double>> cellfacetederi
                    = (TableColumn<ColumnTablePoolSimple, Double> p) -> new EditingCellDoubleSDERI(this);

            Callback<TableColumn<ColumnTablePoolSimple, Double>, TableCell<ColumnTablePoolSimple, Double>> cellface3tderi
                    = (TableColumn<ColumnTablePoolSimple, Double> p) -> new EditingCellDoubleCDERI(this);

            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> cellfacdetetica
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellIntegerADERI(this);

            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> cellfacdetedtica
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellIntegerDADERI(this);

            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> cellFacdtoryetic
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellStringFascette(null);

            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> celdlFacdtoryetic
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellStringLotto();
            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> celdlqFacdtoryetic
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellStringLotto();

            //vasche SOURCE
            column_codicevascaS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_codiceVasca"));
            column_descrvascaS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_descrVasca"));
            column_idvascaS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_id"));
            column_giacenzavascaS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_giacenza"));
            column_qtavascaKgS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_qtaKg"));
            column_qtavascaLS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_qtaL"));
            column_capacitavascaS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_residuo"));
            column_invioS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_invio"));
            column_capacitaS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_capacita"));

            column_invioS_deri.setCellFactory(cellFactorcydddgiacenza);

            column_invioS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolSimple, Boolean>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolSimple, Boolean> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_invio(event.getNewValue());
                        }
                    }
            );

            column_qtavascaKgS_deri.setCellFactory(cellfacetderi);

            column_qtavascaKgS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolSimple, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolSimple, Double> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg(event.getNewValue());
                        }
                    });
            column_qtavascaLS_deri.setCellFactory(cellfacetederi);

            column_qtavascaLS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolSimple, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolSimple, Double> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL(event.getNewValue());
                        }
                    });

            //vasche
            Callback<TableColumn<ColumnTablePoolSimple, Boolean>, TableCell<ColumnTablePoolSimple, Boolean>> cellFactorceydddgiacenza
                    = (TableColumn<ColumnTablePoolSimple, Boolean> p) -> new EditingCellBoolean();

            column_codicevascaC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_codiceVasca"));
            column_descrvascaC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_descrVasca"));
            column_idvascaC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_id"));
            column_giacenzavascaC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_giacenza"));
            column_qtavascaKgC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_qtaKg"));
            column_qtavascaLC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_qtaL"));
            column_capacitavascaC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_residuo"));
            column_invioC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_invio"));
            column_capacitaC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_capacita"));

            column_invioC_deri.setCellFactory(cellFactorceydddgiacenza);

            column_invioC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolSimple, Boolean>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolSimple, Boolean> event) {
                    (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_invio(event.getNewValue());
                }
            }
            );

            column_qtavascaKgC_deri.setCellFactory(cellface3tderi);

            column_qtavascaKgC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolSimple, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolSimple, Double> event) {
                    (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg(event.getNewValue());
                }
            });
            column_qtavascaLC_deri.setCellFactory(cellface3tderi);
            column_qtavascaLC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolSimple, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolSimple, Double> event) {
                    (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL(event.getNewValue());
                }
            });

            //IMBOTT SOURCE
            column_codicemxS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_prodottomexal")
            );
            column_descrizionelottoS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_prodottodescrmexal")
            );
            column_codicelottoS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_lotto")
            );

            column_serieS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_serie")
            );
            column_aS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_a")
            );
            column_daS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_da")
            );
            column_totaleS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_tot")
            );
            column_qtalottoS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_qta")
            );

            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, Double>, TableCell<ColumnTablePoolCompletaImbottigliato, Double>> cellFactorylotto
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, Double> p) -> new EditingCellLottoSDeri();

            column_qtalottoS_deri.setCellFactory(cellFactorylotto);

            column_qtalottoS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, Double> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qta(event.getNewValue());
                        }
                    });
            column_aS_deri.setCellFactory(cellfacdetetica);

            column_aS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_a(event.getNewValue());
                        }
                    });

            column_daS_deri.setCellFactory(cellfacdetedtica);

            column_daS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_da(event.getNewValue());
                        }
                    });
            column_serieS_deri.setCellFactory(cellFacdtoryetic);

            column_serieS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_serie(event.getNewValue());
                        }
                    });
            column_codicelottoS_deri.setCellFactory(celdlFacdtoryetic);

            column_codicelottoS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_lotto(event.getNewValue());
                        }
                    });

            //IMBOTT
            column_codicemxC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_prodottomexal")
            );
            column_descrizionelottoC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_prodottodescrmexal")
            );
            column_codicelottoC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_lotto")
            );

            column_serieC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_serie")
            );
            column_aC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_a")
            );
            column_daC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_da")
            );
            column_totaleC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_tot")
            );
            column_qtalottoC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_qta")
            );
            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, Double>, TableCell<ColumnTablePoolCompletaImbottigliato, Double>> cellFactorylsotto
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, Double> p) -> new EditingCellLottoCDeri();
            column_qtalottoC_deri.setCellFactory(cellFactorylsotto);

            column_qtalottoC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, Double> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qta(event.getNewValue());
                        }
                    });

            column_aC_deri.setCellFactory(cellfacddetetica);

            column_aC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_a(event.getNewValue());
                        }
                    });

            column_daC_deri.setCellFactory(celldfacdetedtica);

            column_daC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_da(event.getNewValue());
                        }
                    });
            column_serieC_deri.setCellFactory(cellFacddtoryetic);

            column_serieC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_serie(event.getNewValue());
                        }
                    });

            column_codicelottoC_deri.setCellFactory(celdlqFacdtoryetic);

            column_codicelottoC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_lotto(event.getNewValue());
                        }
                    });

            Utility util = FXMLDocumentController.util;
            util.addTextLimiter(txtArea_note_deri, 250);

            editText_prodottoS_deri.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    try {
                        if (!newValue.equals("")) {
                            if (newValue.length() == 1) {
                                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                                Stage stage = new Stage();
                                stage.setMaximized(false);
                                stage.setTitle("Prodotto");
                                stage.setScene(new Scene((Pane) loader.load()));
                                SearchProdottoController controller
                                        = (SearchProdottoController) loader.getController();
                                HashMap lis = FXMLDocumentController.util.getParameters();
                                boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
                                if (GESTIONE_VASCHE) {
                                    controller.setSearch(editText_prodottoS_deri.getText(), " AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=3) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=7 AND CAST(sian_cat_prodotto AS UNSIGNED)<=12) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=13 AND CAST(sian_cat_prodotto AS UNSIGNED)<=14) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=35) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=37) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=39) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=41) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(sian_cat_prodotto AS UNSIGNED)<=31)) ", ">0"
                                    );
                                } else {
                                    controller.setSearch(editText_prodottoS_deri.getText(), "  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=3) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=7 AND CAST(sian_cat_prodotto AS UNSIGNED)<=12) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=35) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=37) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=39) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=41) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=13 AND CAST(sian_cat_prodotto AS UNSIGNED)<=14) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(sian_cat_prodotto AS UNSIGNED)<=31)) ", ""
                                    );
                                }
                                stage.initModality(Modality.APPLICATION_MODAL);
                                stage.setResizable(false);
                                stage.showAndWait();
                                String codice = controller.getCodice();
                                String descr = controller.getDesString();
                                String atto_cert = controller.getAttoCert();
                                String stato_fisico = controller.getStatoFisico();
                                controller.getAnno();
                                controller.getCategoriaProd();
                                controller.getCapacita();
                                controller.getID();
                                if (!codice.equals("")) {
                                    if (stato_fisico.equals("1")) {
                                        v_boxvascaS_deri.setManaged(true);
                                        v_boxlottiS_deri.setVisible(false);
                                        v_boxlottiS_deri.setManaged(false);
                                        v_boxvascaS_deri.setVisible(true);
                                    } else {
                                        v_boxlottiS_deri.setManaged(true);
                                        v_boxvascaS_deri.setManaged(false);
                                        v_boxlottiS_deri.setVisible(true);
                                        v_boxvascaS_deri.setVisible(false);
                                    }
                                  
                                    
                                    if (atto_cert.equals("2")) {
                                        String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(codice);
                                        if (!res.contains("#ERR:")) {
                                            if (res.contains("[|null|]") || res.equals("[]")) {
                                            } else {
                                                String[] row = res.replace("[", "").replace("]", "").split(",");
                                                // clear list
                                                lista_cmbx_idoneita_deri.clear();
                                                for (int i = 0; i < row.length; i++) {
                                                    String[] rowinrow = row[i].split("\\#@", -1);
                                                    if (rowinrow.length > 0) {
                                                        if (rowinrow.length != 3) {
                                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,
                                                                    "ERRORE", "", "Certificazione incompleta : " + row[i]);
                                                            return;
                                                        }
                                                        lista_cmbx_idoneita_deri.add(new IdoneitaImbSfuso(rowinrow[0].toString().trim(), rowinrow[1].toString().trim(), rowinrow[2].toString().trim()));
                                                    }
                                                }
                                                cmbx_idoneita_deri.setItems(lista_cmbx_idoneita_deri);
                                                cmbx_idoneita_deri.getSelectionModel().selectFirst();
                                            }
                                        } else {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                                        }
                                    } else {
                                        // clear list
                                        lista_cmbx_idoneita_deri.clear();
                                        cmbx_idoneita_deri.setItems(lista_cmbx_idoneita_deri);
                                    }
                                    editText_prodottoS_deri.setText(codice);
                                    editText_prodottodescrS_deri.setText(descr);
                                    
                                    editText_prodottoS_deri.setEditable(false);
                                } else {
                                    invisibleVBoxDeri();
                                    editText_prodottoS_deri.setText("");
                                    editText_prodottodescrS_deri.setText("");
                                    editText_prodottoS_deri.setEditable(true);
                                }

                                stage.close();
                            }

                        }
                    } catch (Exception ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }

                }

            });

            //editText_prodottoC
            editText_prodottoC_deri.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    try {
                        if (!newValue.equals("")) {
                            if (newValue.length() == 1) {
                                String codiceProdottoC = editText_prodottoC_deri.getText().trim();
                                String codiceProdottoS = editText_prodottoS_deri.getText().trim();
                                String data_select;

                                if (!codiceProdottoS.equals("")) {
                                    List<String> tipoSQL = new ArrayList<>();
                                    List<String> strSQL = new ArrayList<>();
                                    List<Boolean> lastID = new ArrayList<>();

                                    tipoSQL = new ArrayList<>();
                                    strSQL = new ArrayList<>();

                                    lastID = new ArrayList<>();

                                    // escape quotes and backslashes of the code inside the SQL literal
                                    strSQL.add("SELECT * FROM gen_tipo_vino_ana WHERE codice=" + "'"
                                            + codiceProdottoS.replace("\\", "\\\\").replace("'", "''") + "'");

                                    tipoSQL.add("select");
                                    lastID.add(false);

                                    //creo stringa x comunicazione db
                                    String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                                    //eseguo richiesta al server
                                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                                    String stato_fisico = "";
                                    if (!data_select.contains("#ERR:")) {
                                        JSONArray arrayJson;
                                        arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                        for (int i = 0; i < arrayJson.length(); i++) {
                                            JSONObject rec = arrayJson.getJSONObject(i);
                                            stato_fisico = rec.getString("sian_cod_stato_fisico");
                                        }

                                    } else {
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                    }

                                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                                    Stage stage = new Stage();
                                    stage.setMaximized(false);
                                    stage.setTitle("Prodotto");
                                    stage.setScene(new Scene((Pane) loader.load()));
                                    SearchProdottoController controller
                                            = (SearchProdottoController) loader.getController();
                                    HashMap lis = FXMLDocumentController.util.getParameters();
                                    boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
                                    if (GESTIONE_VASCHE) {
                                        controller.setSearch(codiceProdottoC, " AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=3) "
                                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=7 AND CAST(sian_cat_prodotto AS UNSIGNED)<=11) "
                                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=13 AND CAST(sian_cat_prodotto AS UNSIGNED)<=14) "
                                                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)=41) "
                                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(sian_cat_prodotto AS UNSIGNED)<=31))   ", "");
                                    } else {
                                        controller.setSearch(codiceProdottoC, " AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=3) "
                                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=7 AND CAST(sian_cat_prodotto AS UNSIGNED)<=11) "
                                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=41) "
                                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=13 AND CAST(sian_cat_prodotto AS UNSIGNED)<=14) "
                                                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(sian_cat_prodotto AS UNSIGNED)<=31))  ", "");
                                    }
                                    stage.initModality(Modality.APPLICATION_MODAL);
                                    stage.setResizable(false);
                                    stage.showAndWait();
                                    String codice = controller.getCodice();
                                    String descr = controller.getDesString();
                                    controller.getAttoCert();
                                    controller.getAnno();
                                    controller.getCategoriaProd();
                                    controller.getCapacita();
                                    controller.getID();
                                    if (!codice.equals("")) {
                                        if (stato_fisico.equals("1")) {
                                            v_boxvascaC_deri.setManaged(true);
                                            v_boxlottiC_deri.setVisible(false);
                                            v_boxlottiC_deri.setManaged(false);
                                            v_boxvascaC_deri.setVisible(true);
                                        } else {
                                            v_boxlottiC_deri.setManaged(true);
                                            v_boxvascaC_deri.setManaged(false);
                                            v_boxlottiC_deri.setVisible(true);
                                            v_boxvascaC_deri.setVisible(false);
                                        }

                                        editText_prodottoC_deri.setText(codice);
                                        editText_prodottodescrC_deri.setText(descr);
                                        editText_prodottoC_deri.setEditable(false);
                                    } else {

                                        editText_prodottoC_deri.setText("");
                                        editText_prodottodescrC_deri.setText("");
                                        editText_prodottoC_deri.setEditable(true);
                                    }

                                    stage.close();
                                }

                            }
                        }
                    } catch (IOException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    } catch (JSONException | URISyntaxException ex) {

                    }
                }
            });

        } catch (IOException | URISyntaxException | JSONException ex) {
            Logger.getLogger(TabDERIController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    int idRowSelected = 0;

}
