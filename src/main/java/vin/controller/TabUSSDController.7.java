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
import vin.Class.EditingCellDoubleLottoVE;
import vin.Class.EditingCellDoubleVascaVE;
import vin.Class.EditingCellIntDocumenti;
import vin.Class.EditingCellStringDocumenti;
import vin.Class.EditingCellStringDouble;

public class TabUSSDController implements Initializable {



  @FXML
  public ComboBox cmbx_sigla_ve;
  @FXML
  public TextField editText_serie_ve;

  @FXML
  public TextField editText_numero_ve;


  public ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
  public ObservableList<CodiceDescrizione> lista_entecertificatore = FXCollections.observableArrayList();



  @FXML
  TableColumn<ColumnTableOperazioniDocumenti, Boolean> checked;
  @FXML
  TableColumn<ColumnTableOperazioniDocumenti, Integer> column_id;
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


  /*VINO ESISTENTE*/
  @FXML
  TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_codicevasca_ve;


  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_prodottovasca_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_gginv_vasca_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, Double> column_qtaL_ve;


  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_prodottodescrvasca_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_nprotocollovasca_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecertvasca_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, Date> column_datacertvasca_ve;



  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_percigp_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezucchero_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_descrvasca_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, Boolean> column_invio_ve;



   /*OPERAZIONI Kg*/
  @FXML
  TableColumn<ColumnTablePoolCompleta, Integer> column_id_kg_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_prodotto_kg_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr_kg_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_gginv_kg_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, Double> column_qta_kg_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_percigpkg_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltotkg_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpotkg_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleffkg_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezuccherokg_ve;


  /*OPERAZIONI LOTTO*/

  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_prodottolotto_ve;


  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_prodottodescrlotto_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_prodottomxlotto_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_gginv_lotto_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_percigplotto_ve;

  Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    try {
      // SL documents have no number; MVV documents have neither number nor series
      cmbx_sigla_ve.valueProperty().addListener(new ChangeListener<CodiceDescrizione>() {
        @Override
        public void changed(ObservableValue<? extends CodiceDescrizione> observable, CodiceDescrizione oldValue, CodiceDescrizione newValue) {
          if (newValue != null) {
            String codice = newValue.getCodice();
            if (codice.equals("SL")) {
              editText_numero_ve.setDisable(true);
              editText_numero_ve.setText("0");
              editText_serie_ve.setDisable(false);
            } else if (codice.equals("MVV")) {
              editText_numero_ve.setDisable(true);
              editText_numero_ve.setText("0");
              editText_serie_ve.setText("0");
              editText_serie_ve.setDisable(true);
            } else {
              editText_numero_ve.setDisable(false);
              editText_serie_ve.setDisable(false);
            }
          }
        }
      });

      checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Boolean>("checked"));
      column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_id"));
      column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_data"));
      column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_operazione"));
      column_sigla.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_sigla"));
      column_serie.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_serie"));
      column_numero.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_numero"));
      column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_progressivo"));


      checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniDocumenti, Boolean>, TableCell<ColumnTableOperazioniDocumenti, Boolean>>() {
          @Override public TableCell<ColumnTableOperazioniDocumenti, Boolean> call(TableColumn<ColumnTableOperazioniDocumenti, Boolean> p) {
              return new CheckBoxTableCell();
          }
      });
      
      
      column_idvasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
      column_prodottovasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
      column_prodottodescrvasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
      column_nprotocollovasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_numprot"));
      column_entecertvasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_entecert"));
      column_datacertvasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Date>("column_dataido"));
      column_codicevasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
      column_descrvasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
      column_giacenzavasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
      column_capacitavasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
      column_qtaL_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
      column_qtaKg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
      column_percigp_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
      column_titoloalcoltot_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
      column_titoloalcolpot_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
      column_titoloalcoleff_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
      column_tenorezucchero_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
      column_gginv_vasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));
      column_invio_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));

      Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> ggInvVascaCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellIntDocumenti();
        }
      };
      
      Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> tenoreZuccheroCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new ComboBoxCell(lista_tenorezucchero);
        }
      };


      Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> textCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellStringDocumenti();
        }
      };
      final Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> stringDoubleCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellStringDouble();
        }
      };
      Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> enteCertCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
        @Override
        public TableCell call(TableColumn p) {
            return new ComboBoxCell(lista_entecertificatore);
        }
      };
      Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>> dateCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new DatePickerCell();
        }
      };
      /*CALLBACK LOTTO*/

      Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> ggInvLottoCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellIntDocumenti();
        }
      };
      Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> lottoStringDoubleCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellStringDouble();
        }
      };
      Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> tenoreLottoCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
        @Override
        public TableCell call(TableColumn p) {
            return new ComboBoxCell(lista_tenorezucchero);
        }
      };
      Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> protocolloLottoCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellStringDocumenti();
        }
      };

      Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> booleanCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
        @Override
        public TableCell call(TableColumn p) {

          return new EditingCellBoolean();
        }
      };


      Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> ggInvKgCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellIntDocumenti();
        }
      };
      Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> qtaKgCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellDoubleKg(null);
        }
      };
      Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> qtaLottoCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellDoubleLottoVE(TabUSSDController.this);
        }
      };

        /*OPERAZIONI VINO ESISTENTE*/
      column_gginv_vasca_ve.setCellFactory(ggInvVascaCellFactory);
      column_gginv_vasca_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_gginvecchiamento(t.getNewValue());
              }
            }
      );
      Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> qtaVascaCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellDoubleVascaVE(TabUSSDController.this);
        }
      };

      column_qtaKg_ve.setCellFactory(qtaVascaCellFactory);
      column_qtaKg_ve.setOnEditCommit(
              new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
        @Override
        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    ).setColumn_qtaKg(t.getNewValue());
        }
      }
      );
      column_qtaL_ve.setCellFactory(qtaVascaCellFactory);
      column_qtaL_ve.setOnEditCommit(
              new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
        @Override
        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    ).setColumn_qtaL(t.getNewValue());
        }
      }
      );
      
      column_invio_ve.setCellFactory(booleanCellFactory);
      column_invio_ve.setOnEditCommit(
              new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
        @Override
        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
          ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                  t.getTablePosition().getRow())
                  ).setColumn_invio(t.getNewValue());
        }
      }
      );
      column_tenorezucchero_ve.setCellFactory(tenoreZuccheroCellFactory);
      column_tenorezucchero_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_tenorezucchero(t.getNewValue());
              }
            }
      );
      column_percigp_ve.setCellFactory(stringDoubleCellFactory);
      column_percigp_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_percigp(t.getNewValue());
              }
            }
      );
      column_titoloalcoltot_ve.setCellFactory(stringDoubleCellFactory);
      column_titoloalcoltot_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_titoloalcoltot(t.getNewValue());
              }
            }
      );
      column_titoloalcolpot_ve.setCellFactory(stringDoubleCellFactory);
      column_titoloalcolpot_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_titoloalcolpot(t.getNewValue());
              }
            }
      );
      column_titoloalcoleff_ve.setCellFactory(stringDoubleCellFactory);
      column_titoloalcoleff_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_titoloalcoleff(t.getNewValue());
              }
            }
      );

      column_nprotocollovasca_ve.setCellFactory(textCellFactory);
      column_nprotocollovasca_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_numprot(t.getNewValue());
              }
            }
      );
      column_entecertvasca_ve.setCellFactory(enteCertCellFactory);
      column_entecertvasca_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_entecert(t.getNewValue());
              }
            }
      );
      column_datacertvasca_ve.setCellFactory(dateCellFactory);
      column_datacertvasca_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_dataido(t.getNewValue());
              }
            }
      );

      /**
       * ********************************************************************
       ************** OPERAZIONI LOTTO **************************
       ********************************************************************
       */

      column_prodottolotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
      column_prodottodescrlotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
      column_prodottomxlotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottoMexal"));
      column_nprotocollolotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_numprot"));
      column_entecertlotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_entecert"));
      column_datacertlotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Date>("column_dataido"));
      column_codicelotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_lotto"));
      column_percigplotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
      column_titoloalcoltotlotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
      column_titoloalcolpotlotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
      column_titoloalcolefflotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
      column_tenorezuccherolotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
      column_qtalotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_nconfez"));
      column_gginv_lotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));

      column_gginv_lotto_ve.setCellFactory(ggInvLottoCellFactory);
      column_gginv_lotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_gginvecchiamento(t.getNewValue());
              }
            }
      );
      column_qtalotto_ve.setCellFactory(qtaLottoCellFactory);
      column_qtalotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_nconfez(t.getNewValue());
              }
            }
      );
      column_percigplotto_ve.setCellFactory(lottoStringDoubleCellFactory);
      column_percigplotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_percigp(t.getNewValue());
              }
            }
      );
      column_titoloalcoltotlotto_ve.setCellFactory(lottoStringDoubleCellFactory);
      column_titoloalcoltotlotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_titoloalcoltot(t.getNewValue());
              }
            }
      );
      column_titoloalcolpotlotto_ve.setCellFactory(lottoStringDoubleCellFactory);
      column_titoloalcolpotlotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_titoloalcolpot(t.getNewValue());
              }
            }
      );
      column_titoloalcolefflotto_ve.setCellFactory(lottoStringDoubleCellFactory);
      column_titoloalcolefflotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_titoloalcoleff(t.getNewValue());
              }
            }
      );
      column_tenorezuccherolotto_ve.setCellFactory(tenoreLottoCellFactory);
      column_tenorezuccherolotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_tenorezucchero(t.getNewValue());
              }
            }
      );
      column_nprotocollolotto_ve.setCellFactory(protocolloLottoCellFactory);
      column_nprotocollolotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_numprot(t.getNewValue());
              }
            }
      );
      column_entecertlotto_ve.setCellFactory(enteCertCellFactory);
      column_entecertlotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_entecert(t.getNewValue());
              }
            }
      );
      column_datacertlotto_ve.setCellFactory(dateCellFactory);
      column_datacertlotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_dataido(t.getNewValue());
              }
            }
      );
      column_codicelotto_ve.setCellFactory(textCellFactory);
      column_codicelotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_lotto(t.getNewValue());
              }
            }
      );

      /**
       * ********************************************************************
       ************** FINE OPERAZIONI LOTTO **************************
       ********************************************************************
       */
      // DICHIARAZIONE CELLE TABELLA OPERAZIONI IN KG
      column_id_kg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
      column_prodotto_kg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
      column_prodottodescr_kg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
      column_qta_kg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
      column_percigpkg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
      column_titoloalcoltotkg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
      column_titoloalcolpotkg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
      column_titoloalcoleffkg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
      column_tenorezuccherokg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
      column_gginv_kg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));

      column_gginv_kg_ve.setCellFactory(ggInvKgCellFactory);
      column_gginv_kg_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_gginvecchiamento(t.getNewValue());
              }
            }
      );
      column_qta_kg_ve.setCellFactory(qtaKgCellFactory);
      column_qta_kg_ve.setOnEditCommit(
              new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
        @Override
        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
          ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                  t.getTablePosition().getRow())
                  ).setColumn_qtaKg(t.getNewValue());
        }
      }
      );
      column_tenorezuccherokg_ve.setCellFactory(tenoreZuccheroCellFactory);
      column_tenorezuccherokg_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_tenorezucchero(t.getNewValue());
              }
            }
      );
      column_percigpkg_ve.setCellFactory(stringDoubleCellFactory);
      column_percigpkg_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_percigp(t.getNewValue());
              }
            }
      );
      column_titoloalcoltotkg_ve.setCellFactory(stringDoubleCellFactory);
      column_titoloalcoltotkg_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_titoloalcoltot(t.getNewValue());
              }
            }
      );
      column_titoloalcolpotkg_ve.setCellFactory(stringDoubleCellFactory);
      column_titoloalcolpotkg_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_titoloalcolpot(t.getNewValue());
              }
            }
      );
      column_titoloalcoleffkg_ve.setCellFactory(stringDoubleCellFactory);
      column_titoloalcoleffkg_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  ).setColumn_titoloalcoleff(t.getNewValue());
              }
            }
      );

      HashMap lis = FXMLDocumentController.util.getParameters();
      WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");

      resetta();

      refreshLista();

      riempiComboBoxEnteCertificatore();
      setComboboxAutoCompleteFornitori("C");
      riempiListaTenore();

    } catch (JSONException | IOException | URISyntaxException ex) {
      Logger.getLogger(TabUSSDController.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

}
