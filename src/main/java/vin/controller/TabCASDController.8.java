package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import org.json.JSONException;

import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniDocumenti;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.ComboBoxCell;
import vin.Class.DatePickerCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleKg;
import vin.Class.EditingCellDoubleLottoAQ;
import vin.Class.EditingCellDoubleVascaAQ;
import vin.Class.EditingCellIntDocumenti;
import vin.Class.EditingCellStringDocumenti;
import vin.Class.EditingCellStringDouble;

/**
 * FXML Controller class
 */
public class TabCASDController implements Initializable {
    //----VARIABILI PER CASD----------------------------------------------------------------------------------------------------------------------------------------------
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, Boolean> checked;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, Integer> column_id;//id tabella detail operazioni su documenti
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, String> column_data;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, String> column_operazione;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, String> column_sigla;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, Integer> column_serie;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, Integer> column_numero;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, Integer> column_progressivo;
    //----------------------------------------------------------------------------------------
    @FXML
    TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca_aq;//id vasca tabella master
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_codicevasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottovasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_gginv_vasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_qtaL_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottodescrvasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_nprotocollovasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecertvasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Date> column_datacertvasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_percigp_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezucchero_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_descrvasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Boolean> column_invio_aq;
    //-----------------------------------------------------------------------------------------
    @FXML
    TableColumn<ColumnTablePoolCompleta, Integer> column_id_kg_aq;//id lotto tabella detail
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodotto_kg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr_kg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_gginv_kg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_qta_kg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_percigpkg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltotkg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpotkg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleffkg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezuccherokg_aq;
    //----------------------------------------------------------------------------------------
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottolotto_aq;//tabella master lotti
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottodescrlotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottomxlotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_gginv_lotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_percigplotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_codicelotto_aq;
    //----------------------------------------------------------------------------------------
    @FXML
    public ComboBox cmbx_sigla_aq;
    @FXML
    public TextField editText_serie_aq;
    @FXML
    public TextField editText_numero_aq;
    //--------------------------------------------

    public ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    public ObservableList<CodiceDescrizione> lista_entecertificatore = FXCollections.observableArrayList();

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        HashMap parameters;
        try {
            // Parameters are read first because the value cast to Integer below comes from them. A
            // missing key gives null, not an error.
            parameters = FXMLDocumentController.util.getParameters();
            WBS_SHOW_LISTE_OPERAZIONI=(Integer) parameters.get("WBS_SHOW_LISTE_OPERAZIONI");
            // The combo boxes and lists are filled, and the table reset and reloaded, before any
            // cell factory is attached. Any error up to the listener skips all the column setup
            // below.
            setComboboxAutoCompleteFornitori("F");
            riempiComboBoxEnteCertificatore();
            resetta();
            refreshLista();
            // Choosing a sigla decides which of serie and numero can be typed in. A null new
            // value, as when the selection is cleared, leaves both fields as they are.
            cmbx_sigla_aq.valueProperty().addListener(new ChangeListener<CodiceDescrizione>() {
                @Override
                public void changed(ObservableValue<? extends CodiceDescrizione> observableList, CodiceDescrizione oldList, CodiceDescrizione newList) {
                    if (newList != null) {
                        // la sigla scelta decide se serie e numero sono modificabili
                        String choice = newList.getCodice();
                        // For "CL", numero is disabled and emptied, and serie stays editable.
                        if (!choice.equals("") && choice.equals("CL")) {
                            editText_numero_aq.setDisable(true);
                            editText_numero_aq.setText("");//resetta il campo numero
                            editText_serie_aq.setDisable(false);
                        } else if (!choice.equals("") && choice.equals("MVV")) {
                            // For "MVV", numero and serie are both set to "0" and locked, so a
                            // value is stored even though the user cannot type one.
                            editText_numero_aq.setDisable(true);
                            editText_numero_aq.setText("0");//resetta i campi numero e serie
                            editText_serie_aq.setText("0");
                            editText_serie_aq.setDisable(true);
                        } else {
                            // Any other code re-enables both fields, undoing a lock left by an
                            // earlier "CL" or "MVV" choice.
                            editText_numero_aq.setDisable(false);
                            editText_serie_aq.setDisable(false);
                        }
                    }
                }
            });
            // Boolean selection flag for each operation row. Its cell is built by the factory
            // below.
            checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Boolean>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_operazione"));
            column_sigla.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_sigla"));
            column_serie.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_serie"));
            column_numero.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_numero"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_progressivo"));
            // Each call gives a new CheckBoxTableCell. Cells are recycled by the table, so a
            // shared instance would show one value in every row.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniDocumenti, Boolean>, TableCell<ColumnTableOperazioniDocumenti, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniDocumenti, Boolean> call(TableColumn<ColumnTableOperazioniDocumenti, Boolean> p) {
                    CheckBoxTableCell<ColumnTableOperazioniDocumenti, Boolean> cb = new CheckBoxTableCell<ColumnTableOperazioniDocumenti, Boolean>();
                    
                    return cb;
                }
            });
    
            //MASTER
            //--------
            column_idvasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_prodottovasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
            column_prodottodescrvasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
            column_nprotocollovasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_numprot"));
            column_entecertvasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_entecert"));
            column_datacertvasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Date>("column_dataido"));
            // The master table shows the vasca code and description. The detail tables read other
            // fields of the same row class.
            column_codicevasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrvasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_giacenzavasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
            // The capacity column shows column_residuo, not a field named after capacity.
            column_capacitavasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
            column_qtaL_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            column_qtaKg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_percigp_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
            column_titoloalcoltot_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
            column_titoloalcolpot_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
            column_titoloalcoleff_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
            column_tenorezucchero_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
            column_gginv_vasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));
            column_invio_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            // The cell factories return raw TableCell types. The generic column types are not
            // checked against the cell classes.
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> numintegerEditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellIntDocumenti();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> tenorezuccheroEditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        // ComboBoxCell gets the same lista_tenorezucchero instance the controller
                        // holds, so items loaded into it later also appear in cells already built.
                        return new ComboBoxCell(lista_tenorezucchero);
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> doctorequisitiEditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellStringDocumenti();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> numdoubleEditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellStringDouble();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> entedocEditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public TableCell call(TableColumn p) {

                        // Uses lista_entecertificatore, which riempiComboBoxEnteCertificatore
                        // fills during initialize. Both master and detail entity columns share
                        // this factory.
                        return new ComboBoxCell(lista_entecertificatore);
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>> dateEditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>>() {

                    @Override
                    public TableCell call(TableColumn p) {
                        return new DatePickerCell();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> numinteger2EditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellIntDocumenti();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> numdoubleEditCellFactory2 =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellStringDouble();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> tenorezuccheroEditCellFactory2 =
                new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new ComboBoxCell(lista_tenorezucchero);
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> doctorequisitiEditCellFactory2 =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellStringDocumenti();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> booleanEditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellBoolean();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> numinteger3EditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellIntDocumenti();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> numdoubleEditCellFactory3 =
                new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        // The Kg detail cell is built with a null argument. It must not depend on
                        // a controller reference.
                        return new EditingCellDoubleKg(null);
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> numdoubleEditCellFactory4 =
                new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        // This cell receives the controller, unlike the Kg cell, so edits in vasca
                        // quantities can reach controller state such as the lists above.
                        return new EditingCellDoubleVascaAQ(TabCASDController.this);
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> numdoubleEditCellFactory5 =
                new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        // The lotto quantity cell also receives the controller, as the vasca cell
                        // does.
                        return new EditingCellDoubleLottoAQ(TabCASDController.this);
                    }
                };
            // Aging days use an integer editing cell but are stored as a String in the row object.
            column_gginv_vasca_aq.setCellFactory(numintegerEditCellFactory);
            // Commit handlers write the edited value into the row object at the edited index of
            // the table's current item list. Without a handler the edit would show in the cell but
            // not reach the model.
            column_gginv_vasca_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_gginvecchiamento(t.getNewValue());
                    }
                });
            // The vasca Kg quantity uses the controller-aware cell from factory 4.
            column_qtaKg_aq.setCellFactory(numdoubleEditCellFactory4);
            column_qtaKg_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_qtaKg(t.getNewValue());
                    }
                });
            // Kg and litre columns share one factory. Each call builds a new cell, so sharing the
            // factory shares no cell state.
            column_qtaL_aq.setCellFactory(numdoubleEditCellFactory4);
            column_qtaL_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_qtaL(t.getNewValue());
                    }
                });
            // The "invio" flag uses a Boolean editing cell, and its commit writes setColumn_invio.
            column_invio_aq.setCellFactory(booleanEditCellFactory);
            column_invio_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_invio(t.getNewValue());
                    }
                });
            column_tenorezucchero_aq.setCellFactory(tenorezuccheroEditCellFactory);
            column_tenorezucchero_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_tenorezucchero(t.getNewValue());
                    }
                });
            // The percentage and alcohol columns take decimal input through a String-typed cell.
            // Values stay text in the row object.
            column_percigp_aq.setCellFactory(numdoubleEditCellFactory);
            column_percigp_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_percigp(t.getNewValue());
                    }
                });
            column_titoloalcoltot_aq.setCellFactory(numdoubleEditCellFactory);
            column_titoloalcoltot_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_titoloalcoltot(t.getNewValue());

                    }
                });
            column_titoloalcolpot_aq.setCellFactory(numdoubleEditCellFactory);
            column_titoloalcolpot_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_titoloalcolpot(t.getNewValue());
                    }
                });
            column_titoloalcoleff_aq.setCellFactory(numdoubleEditCellFactory);
            column_titoloalcoleff_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_titoloalcoleff(t.getNewValue());
                    }
                });
            // The protocol number is free text, using the generic string editing cell.
            column_nprotocollovasca_aq.setCellFactory(doctorequisitiEditCellFactory);
            column_nprotocollovasca_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_numprot(t.getNewValue());
                    }
                });
            column_entecertvasca_aq.setCellFactory(entedocEditCellFactory);
            column_entecertvasca_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_entecert(t.getNewValue());
                    }
                });
            // The certification date column stores a java.util.Date through DatePickerCell.
            column_datacertvasca_aq.setCellFactory(dateEditCellFactory);
            column_datacertvasca_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_dataido(t.getNewValue());
                    }
                });
           //MASTER
            //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            //DETAIL
            //-------
            column_prodottolotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
            column_prodottodescrlotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
            // The lotto table also shows column_prodottoMexal, a field the vasca table does not
            // use.
            column_prodottomxlotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottoMexal"));
            column_nprotocollolotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_numprot"));
            column_entecertlotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_entecert"));
            column_datacertlotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Date>("column_dataido"));
            // The lotto code is stored in column_lotto, and its commit handler below writes the
            // same field.
            column_codicelotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_lotto"));
            column_percigplotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
            column_titoloalcoltotlotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
            column_titoloalcolpotlotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
            column_titoloalcolefflotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
            column_tenorezuccherolotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
            // The lotto quantity column is bound to column_nconfez, and its commit handler writes
            // setColumn_nconfez to match.
            column_qtalotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_nconfez"));
            column_gginv_lotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));
            // Lotto columns use separate factory instances (the ones ending in 2) that build the
            // same cell classes as the master ones.
            column_gginv_lotto_aq.setCellFactory(numinteger2EditCellFactory);
            column_gginv_lotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_gginvecchiamento(t.getNewValue());
                    }
                });
            column_qtalotto_aq.setCellFactory(numdoubleEditCellFactory5);
            column_qtalotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_nconfez(t.getNewValue());
                    }
                });

            // Lotto percentage and alcohol columns use the second decimal-string factory and the
            // same setters as the master table.
            column_percigplotto_aq.setCellFactory(numdoubleEditCellFactory2);
            column_percigplotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_percigp(t.getNewValue());
                    }
                });
            column_titoloalcoltotlotto_aq.setCellFactory(numdoubleEditCellFactory2);
            column_titoloalcoltotlotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_titoloalcoltot(t.getNewValue());
                    }
                });
            column_titoloalcolpotlotto_aq.setCellFactory(numdoubleEditCellFactory2);
            column_titoloalcolpotlotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_titoloalcolpot(t.getNewValue());
                    }
                });
            column_titoloalcolefflotto_aq.setCellFactory(numdoubleEditCellFactory2);
            column_titoloalcolefflotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_titoloalcoleff(t.getNewValue());
                    }
                });
            column_tenorezuccherolotto_aq.setCellFactory(tenorezuccheroEditCellFactory2);
            column_tenorezuccherolotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_tenorezucchero(t.getNewValue());

                    }
                });
            column_nprotocollolotto_aq.setCellFactory(doctorequisitiEditCellFactory2);
            column_nprotocollolotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_numprot(t.getNewValue());
                    }
                });
            // The lotto entity column reuses the master entity factory, so both offer the same
            // certifying-entity list.
            column_entecertlotto_aq.setCellFactory(entedocEditCellFactory);
            column_entecertlotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_entecert(t.getNewValue());
                    }
                });

            column_datacertlotto_aq.setCellFactory(dateEditCellFactory);
            column_datacertlotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_dataido(t.getNewValue());
                    }
                });
            // The lotto code reuses the master string factory. The commit handler is what maps the
            // edit to column_lotto.
            column_codicelotto_aq.setCellFactory(doctorequisitiEditCellFactory);
            column_codicelotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_lotto(t.getNewValue());

                    }
                });
            //DETAIL
            //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            column_id_kg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_prodotto_kg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
            column_prodottodescr_kg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
            column_qta_kg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_percigpkg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
            column_titoloalcoltotkg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
            column_titoloalcolpotkg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
            column_titoloalcoleffkg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
            column_tenorezuccherokg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
            column_gginv_kg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));
            // Aging days in the Kg table use a third integer factory but write the same
            // column_gginvecchiamento field.
            column_gginv_kg_aq.setCellFactory(numinteger3EditCellFactory);
            column_gginv_kg_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_gginvecchiamento(t.getNewValue());
                    }
                });

            // The Kg detail quantity uses factory 3, the cell built without a controller.
            column_qta_kg_aq.setCellFactory(numdoubleEditCellFactory3);
            column_qta_kg_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_qtaKg(t.getNewValue());
                    }
                });
            // The Kg sugar-content column shares the master tenorezucchero factory and its list.
            column_tenorezuccherokg_aq.setCellFactory(tenorezuccheroEditCellFactory);
            column_tenorezuccherokg_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_tenorezucchero(t.getNewValue());
                    }
                });
            // This attaches the percentage cell and commit handler again to the master
            // column_percigp_aq, replacing the ones attached above with equivalent ones.
            // column_percigpkg_aq gets no editing cell here.
            column_percigp_aq.setCellFactory(numdoubleEditCellFactory);
            column_percigp_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_percigp(t.getNewValue());
                    }
                });
            // The Kg alcohol columns use the master decimal-string factory and write the same row
            // setters.
            column_titoloalcoltotkg_aq.setCellFactory(numdoubleEditCellFactory);
            column_titoloalcoltotkg_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_titoloalcoltot(t.getNewValue());
                    }
                });
            column_titoloalcolpotkg_aq.setCellFactory(numdoubleEditCellFactory);
            column_titoloalcolpotkg_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_titoloalcolpot(t.getNewValue());
                    }
                });
            column_titoloalcoleffkg_aq.setCellFactory(numdoubleEditCellFactory);
            column_titoloalcoleffkg_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            ).setColumn_titoloalcoleff(t.getNewValue());
                    }
                });
            //DETAIL
            //-------------------------------------------------------------------------------------------------------
        } catch (JSONException ex) {
            Logger.getLogger(TabCASDController.class.getName()).log(Level.SEVERE, null, ex);

        } catch (IOException ex) {
            Logger.getLogger(TabCASDController.class.getName()).log(Level.SEVERE, null, ex);
         

        } catch (URISyntaxException ex) {
            Logger.getLogger(TabCASDController.class.getName()).log(Level.SEVERE, null, ex);
            
        }
    }    

}
