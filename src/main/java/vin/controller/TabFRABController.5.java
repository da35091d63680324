package vin.controller;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;

public class TabFRABController implements Initializable
{
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();

    List<String> docsMX = null;

    int idRowSelected = 0;

    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    @FXML
    private TableView<ColumnTablePoolCompleta> table1;
    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea note;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_scaricoS2_frab;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescr3;
    @FXML
    public TextField editText_percigp3;
    @FXML
    public TextField editText_titoloalcoltot3;
    @FXML
    public TextField editText_titoloalcoleff3;
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_tenorezucchero3;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_caricoC_frab;

    public boolean flag_modifica = false;

    boolean controlIfChangeDate = false;

    /**
     * Hides the SIAN controls and resets the id shown in the checkbox text to "0".
     */
    public void clearCampi()
    {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }

    /**
     * The first entry is null, so the combo box offers an empty choice; resetta selects it with
     * selectFirst.
     */
    private void riempiTenoreZucchero() throws JSONException
    {
        lista_tenorezucchero.clear();
        lista_tenorezucchero.add(null);

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String[]> bindSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();

        lastID.add(false);

        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");

        String dbRequest = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + dbRequest);

        // Any reply containing "#ERR:" is shown as is and leaves only the null entry in the list.
        if(!data_select.contains("#ERR:"))
        {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            for(int i =0;i<arrayJson.length();i++)
            {
                JSONObject rec = arrayJson.getJSONObject(i);
                // Keys are read in lowercase; a record missing either one throws JSONException.
                lista_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
            }
        }
        else
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
        }
    }

    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException
    {
        // Reset on every save so an earlier confirmation never carries over to this one.
        controlIfChangeDate = false;

        String prodotto1,prodotto2,prodotto3,prodotto4,prodotto5;
        prodotto1 = prodotto2 = prodotto3 = prodotto4 = prodotto5 = "";
        String titoloalcoltot1,titoloalcolpot1;
        String titoloalcoltot2,titoloalcoltot3,titoloalcoltot4,titoloalcoltot5;
        titoloalcoltot1 = titoloalcoltot2 = titoloalcoltot3 = titoloalcoltot4 = titoloalcoltot5 = "";
        String titoloalcolpot2,titoloalcolpot3,titoloalcolpot4,titoloalcolpot5;
        titoloalcolpot1 = titoloalcolpot2 = titoloalcolpot3 = titoloalcolpot4 = titoloalcolpot5 = "";
        String titoloalcoleff5,titoloalcoleff3;
        titoloalcoleff5 = titoloalcoleff3 = "";
        String perc_igp1,perc_igp2,perc_igp5,perc_igp3;
        perc_igp1 = perc_igp2 = perc_igp5 = perc_igp3 = "";
        String ente_cert1,num_prot1,data_ido1,ente_cert3,num_prot3,data_ido3;
        ente_cert1 = num_prot1 = data_ido1 = ente_cert3 = num_prot3 = data_ido3 = "";
        String note_,data_operazione,temp_double;
        note_ = data_operazione = temp_double = "";
        double qtaL1, qtaKg1, qtaL2, qtaKg2, qtaL3, qtaKg3, qtaL4, qtaKg4, qtaL5, qtaKg5;
        qtaKg1= qtaL1= qtaKg2= qtaL2= qtaKg3= qtaL3= qtaKg4= qtaL4= qtaKg5= qtaL5=0.0;
        String tenore_zucchero1,tenore_zucchero3,tenore_zucchero5,esonero_deroga;
        tenore_zucchero1= tenore_zucchero3= tenore_zucchero5= esonero_deroga = "";
        String  num_doc_giust, data_doc_giust;
        num_doc_giust = data_doc_giust = "";

        prodotto3 = editText_prodotto3.getText().trim();

        note_ = note.getText().trim();

        titoloalcoltot3 = editText_titoloalcoltot3.getText().trim();
        titoloalcoleff3 = editText_titoloalcoleff3.getText().trim();
        perc_igp3 = editText_percigp3.getText().trim();

        CodiceDescrizione selectedTenore = cmbx_tenorezucchero3.getSelectionModel().getSelectedItem();
        if (selectedTenore != null) tenore_zucchero3 = selectedTenore.getCodice();

        LocalDate selectedDate = dtp_data.getValue();
        if (selectedDate != null) data_operazione = selectedDate.toString();

        for(int i=0;i<lista_1.size();i++)
        {
            qtaKg1 += lista_1.get(i).getColumn_qtaKg();
            qtaL1 += lista_1.get(i).getColumn_qtaL();
        }

        for(int i=0;i<lista_2.size();i++)
        {
            qtaKg2 += lista_2.get(i).getColumn_qtaKg();
            qtaL2 += lista_2.get(i).getColumn_qtaL();
        }

        for(int i=0;i<lista_3.size();i++)
        {
            qtaKg3 += lista_3.get(i).getColumn_qtaKg();
            qtaL3 += lista_3.get(i).getColumn_qtaL();
        }

        // The array is fixed at 30 slots and count is never bounded. Each row of table1 can add up
        // to five messages, so about six rows that all fail would throw
        // ArrayIndexOutOfBoundsException before the alert appears.
        String campi_vuoti[] = new String[30];
        int count = 0;

        for(int i = 0;i<table1.getItems().size();i++)
        {
            String prod = table1.getItems().get(i).getColumn_prodotto();
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prod);

            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String pratica_enologica = "";
            String stato_fisico = "";
            // If the lookup returns several records, the last one wins. If it returns none, every
            // field stays "" and the checks below all fail for this product.
            for(int j = 0;j<arr.length();j++)
            {
                JSONObject obj = arr.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }

            if(prod.equals(""))
            {
                campi_vuoti[count] = "(Prodotto scarico)  Campo bloccante";
                count ++;
            }

            if(atto_cert.equals(""))
            {
                campi_vuoti[count] = "(Atto/Certificato scarico)  Campo bloccante";
                count ++;
            }

            if(pratica_enologica.equals(""))
            {
                campi_vuoti[count] = "(Pratica Enologica scarico)  Campo bloccante";
                count ++;
            }

            // Only stato fisico code "1" is accepted, so an empty value is reported here as well.
            if(!stato_fisico.equals("1"))
            {
                campi_vuoti[count] = "(Stato Fisico scarico)  Campo bloccante";
                count ++;
            }

            if(classificazione.equals(""))
            {
                campi_vuoti[count] = "(Classificazione scarico)  Campo bloccante";
                count ++;
            }
        }


        if(prodotto3.equals(""))
        {
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante";
            count ++;
        }
        else
        {
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);

            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String pratica_enologica = "";
            String stato_fisico = "";
            for(int j = 0;j<arr.length();j++)
            {
                JSONObject obj = arr.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }

            if(pratica_enologica.equals(""))
            {
                campi_vuoti[count] = "(Pratica Enologica carico)  Campo bloccante";
                count ++;
            }

            // The text is compared literally, so "0" or "0,0" passes this check and only "" or
            // "0.0" blocks.
            if(titoloalcoltot3.equals("") || titoloalcoltot3.equals("0.0"))
            {
                campi_vuoti[count] = "(Titolo Alcol Tot carico)  Campo bloccante";
                count ++;
            }

            if(atto_cert.equals(""))
            {
                campi_vuoti[count] = "(Atto/Certificato carico)  Campo bloccante";
                count ++;
            }

            if(!stato_fisico.equals("1"))
            {
                campi_vuoti[count] = "(Stato Fisico carico)  Campo bloccante";
                count++;
            }

            if(classificazione.equals(""))
            {
                campi_vuoti[count] = "(Classificazione carico)  Campo bloccante";
                count ++;
            }
        }

        // This only runs when editing an existing row. If the date changed and the SIAN checkbox
        // is not ticked, the user must type PROCEDI to accept losing the progressive. A wrong
        // answer or cancel leaves controlIfChangeDate false and the save continues.
        if(flag_modifica == true)
        {
            boolean checkSian = check_idSian.isSelected();
            boolean sameDate = FXMLDocumentController.util.checkIFSameDate(idRowSelected,data_operazione);

            if(checkSian == false && sameDate == false)
            {
                TextInputDialog passwordDialog = new TextInputDialog("");
                passwordDialog.setTitle("SICUREZZA");
                passwordDialog.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                passwordDialog.setContentText("Password (PROCEDI):");

                Optional<String> passwordResult = passwordDialog.showAndWait();

                // The input is trimmed, so surrounding spaces are accepted; the match with
                // "PROCEDI" is case-sensitive.
                if(passwordResult.isPresent() && passwordResult.get().trim().trim().equals("PROCEDI"))
                {
                    controlIfChangeDate = true;
                }
            }
        }

        // The four MEXAL and GESTIONE_VASCHE values are read but not used further in this method.
        // A missing key still throws NullPointerException, and GESTIONE_VASCHE must be stored as a
        // Boolean.
        HashMap parameters = FXMLDocumentController.util.getParameters();

        String MEXAL_COLLEGAMENTO = parameters.get("MEXAL_COLLEGAMENTO").toString();
        String MEXAL_PRODOTTO_CONF = parameters.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String MEXAL_PRODUZIONE = parameters.get("MEXAL_PRODUZIONE").toString();
        boolean GESTIONE_VASCHE = (boolean) parameters.get("GESTIONE_VASCHE");

        String resulT = "";

        // Quantity checks use the litre totals of lista_1 and lista_3, not the table contents. The
        // weights sent to Mexal come from the tables and from qtaKg3.
        if(qtaL1 == 0.0)
        {
            campi_vuoti[count] = "(Qta Scarico) campo bloccante ";
            count ++;
        }

        if(qtaL3 == 0.0)
        {
            campi_vuoti[count] = "(Qta Carico) campo bloccante ";
            count ++;
        }


        // Each check fills the next free slot starting at index 0, so a non-null first slot means
        // at least one check failed.
        if(campi_vuoti[0] != null)
        {
            StringBuilder builder = new StringBuilder();

            for (String s : campi_vuoti)
            {
                if (s != null)
                    builder.append(s + "\r\n");
            }

            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
            return;
        }

        String ret = "";
        resulT = "";
        docsMX = new ArrayList<>();
        List<String> prodotto = new ArrayList<>();
        List<Double> qta = new ArrayList<>();
        List<String> lotto = new ArrayList<>();
        List<Double> lotto_qta = new ArrayList<>();
        int collegato;

        // Nothing is sent to Mexal or saved unless the server reports the zapper as STARTED. Any
        // other reply, including an error string, only shows an alert.
        String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"mdsZAPPER#@STATUS");
        if(shakeron.equals("STARTED"))
        {
            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();

            for(int i = 0;i<table1.getItems().size();i++)
            {
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(table1.getItems().get(i).getColumn_prodotto());
                if (resulT.contains("#ERR:"))
                {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                // checkArtMexal must return an integer text when there is no "#ERR:"; anything
                // else throws NumberFormatException. A value above 0 means the item is linked to
                // Mexal, and unlinked items are skipped.
                collegato = Integer.parseInt(resulT);

                if(collegato > 0)
                {
                    prodotto.add(table1.getItems().get(i).getColumn_prodotto());
                    qta.add(table1.getItems().get(i).getColumn_qtaKg());
                    lotto.add("");
                    lotto_qta.add(0d);
                }
            }

            // Unload rows from table1 and table_scaricoS2_frab go into one SL/SCA document. An
            // empty lot and lot quantity 0 are passed for each row, keeping the four lists the
            // same length.
            for(int i = 0; i < table_scaricoS2_frab.getItems().size(); i++)
            {
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(table_scaricoS2_frab.getItems().get(i).getColumn_prodotto());
                if (resulT.contains("#ERR:"))
                {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                collegato = Integer.parseInt(resulT);
                if(collegato > 0)
                {
                    prodotto.add(table_scaricoS2_frab.getItems().get(i).getColumn_prodotto());
                    qta.add(table_scaricoS2_frab.getItems().get(i).getColumn_qtaKg());
                    lotto.add("");
                    lotto_qta.add(0d);
                }
            }

            if(prodotto.size() > 0)
            {
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "FRAB", lotto, lotto_qta, idRowSelected);
                if(ret.contains("#ERR"))
                {
                    // delete the Mexal documents already created ("serie|seq|prot|yyyyMMdd")
                    for(int i=0;i<docsMX.size();i++)
                    {
                        String serie[] = new String[1];
                        int seq[] = new int[1];
                        int prot[] = new int[1];
                        String dat[] = new String[1];
                        String cli[] = new String[1];
                        // Each entry of docsMX has the form "serie|seq|prot|yyyyMMdd"; seq and
                        // prot arrive as decimal text, so "12.0" parses to 12.0 and floors to 12.
                        String row_exp[] = docsMX.get(i).trim().split("\\|");
                        serie[0]=row_exp[0];
                        double select = Double.parseDouble(row_exp[1]);
                        seq[0] = (int) Math.floor(select);
                        select = Double.parseDouble(row_exp[2]);
                        prot[0] = (int) Math.floor(select);
                        String anno,mese,gg;
                        // The fourth field must be at least eight characters, yyyyMMdd, or
                        // substring throws; "20240315" becomes "2024-03-15".
                        anno = row_exp[3].substring(0,4);
                        mese = row_exp[3].substring(4,6);
                        gg = row_exp[3].substring(6,8);
                        dat[0] = anno + "-" + mese + "-" + gg;
                        cli[0] = "";

                        FXMLDocumentController.sk1Comm.deleteDocMexal(serie, seq, prot, dat, cli);
                    }
                    // An error mentioning "Documento" gets the extra instruction to close the
                    // document still open in Mexal before confirming again.
                    if(ret.contains("Documento"))
                    {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        return;
                    }
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                    return;
                }
                else
                    docsMX.add(ret);
            }

            // The lists are cleared so the load document carries only prodotto3.
            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();

            resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
            if (resulT.contains("#ERR:"))
            {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                return;
            }
            collegato = Integer.parseInt(resulT);

            if(collegato > 0)
            {
                prodotto.add(prodotto3);
                // The load document uses the total weight of lista_3, not the quantity of one
                // table row.
                qta.add(qtaKg3);
                lotto.add("");
                lotto_qta.add(0d);
            }

            if(prodotto.size() > 0)
            {
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "FRAB", lotto, lotto_qta, idRowSelected);
                if(ret.contains("#ERR"))
                {
                    // Only documents added to docsMX during this call are deleted, because docsMX
                    // is replaced with a new list before any document is created.
                    for(int i=0;i<docsMX.size();i++)
                    {
                        String serie[] = new String[1];
                        int seq[] = new int[1];
                        int prot[] = new int[1];
                        String dat[] = new String[1];
                        String cli[] = new String[1];
                        // Same rollback as after the unload document: every document already
                        // recorded in docsMX, including the SL document created above, is deleted
                        // before the error is shown.
                        String row_exp[] = docsMX.get(i).toString().split("\\|");
                        serie[0]=row_exp[0];
                        double selectDouble = Double.parseDouble(row_exp[1]);
                        seq[0] = (int) Math.floor(selectDouble);
                        selectDouble = Double.parseDouble(row_exp[2]);
                        prot[0] = (int) Math.floor(selectDouble);
                        String anno,mese,gg;
                        anno = row_exp[3].substring(0,4);
                        mese = row_exp[3].substring(4,6);
                        gg = row_exp[3].substring(6,8);
                        dat[0] = anno + "-" + mese + "-" + gg;
                        cli[0] = "";

                        FXMLDocumentController.sk1Comm.deleteDocMexal(serie, seq, prot, dat, cli);
                    }
                    if(ret.contains("Documento"))
                    {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        return;
                    }
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ret);
                    return;
                }
                else
                    docsMX.add(ret);
            }

            // The local save happens only after both Mexal documents succeed or were not needed.
            // titoloalcolpot3 is always "" here, and the totals of lista_2 are passed as the
            // second group.
            insert_update(data_operazione, prodotto3, qtaKg1, qtaL1
                    , qtaKg2, qtaL2
                    , qtaKg3, qtaL3
                    , perc_igp3, titoloalcoltot3, titoloalcolpot3, titoloalcoleff3, tenore_zucchero3, note_);
        }
        else
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
    }


    /**
     * Puts the form back to a new operation: today's date, no selected row and edit mode off. The
     * lista_1..3 totals are not cleared here.
     */
    public void resetta()
    {
        note.setText("");

        editText_prodotto3.setText("");
        editText_prodottodescr3.setText("");
        editText_percigp3.setText("");

        editText_titoloalcoltot3.setText("");
        editText_titoloalcoleff3.setText("");

        flag_modifica = false;

        dtp_data.setValue(LocalDate.now());
        idRowSelected = 0;

        table1.getItems().clear();
        table_scaricoS2_frab.getItems().clear();
        table_caricoC_frab.getItems().clear();

        cmbx_tenorezucchero3.getSelectionModel().selectFirst();
    }
}
