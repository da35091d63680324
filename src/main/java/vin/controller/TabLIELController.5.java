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
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;

public class TabLIELController  implements Initializable {

    @FXML
    public CheckBox check_idSian;

    @FXML
    public  DatePicker dtp_data;

    @FXML
    public TextArea note;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca2;

    @FXML
    public TextField editText_prodotto3;

    @FXML
    public TextField editText_prodottodescrizione3;

    @FXML
    public TextField editText_titolo_alcol_tot3;

    @FXML
    public TextField editText_titolo_alcol_eff3;

    @FXML
    public TextField editText_altrevarieta3;

    @FXML
    private DatePicker dtp_datadocgiust;

    @FXML
    private TextField editText_numdocgiust;

    @FXML
    private ComboBox<CodiceDescrizione> cmbx_esoneroderoga;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;

    public boolean flag_modifica = false;





    ObservableList<ColumnTablePoolCompleta> lista_1  = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2  = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3  = FXCollections.observableArrayList();

    ObservableList<CodiceDescrizione> lista_esoneroderoga  = FXCollections.observableArrayList();



    List <String> docsMX=null;

    int idRowSelected = 0;

    boolean controlIfChangeDate = false;



    /**
     * Reloads the exemption/derogation choices from sian_t_causale_obbligo_deroga through the
     * server. The list is cleared first, so calling it again never duplicates entries.
     */
    private void riempiEsoneroDeroga() throws JSONException{
        lista_esoneroderoga.clear();
        //vuoto iniziale
        lista_esoneroderoga.add(null);
        List <String> tipoSQL=new ArrayList<>();
        List <String> strSQL=new ArrayList<>();
        List<Boolean> lastID= new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ");
        String str=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);
        String data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+str);
        // Any reply containing "#ERR:" is shown as is and leaves only the null entry in the list.
        if (data_select.contains("#ERR:")==false){
            JSONArray arrayJson=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i=0;i<arrayJson.length();i++) {
                JSONObject rec= null;
                try {
                    rec = arrayJson.getJSONObject(i);
                    lista_esoneroderoga.add(new CodiceDescrizione(rec.getString("codice"),rec.getString("descrizione")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
        }else{
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }


    }




    /**
     * Validates the three pools, creates the unload (SL/SCA) and load (CL/CAR) documents through
     * sk1Comm, then calls insert_update. Any validation failure, any "#ERR" answer, or a server
     * status other than "STARTED" ends the method before insert_update runs.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        // Reset on every call, so a confirmation typed during an earlier save never carries over
        // to this one.
        controlIfChangeDate=false;
        String prodotto1="";
        String prodotto2="";
        String prodotto3="";
        String prodotto4="";
        String titoloalcoltot1="";
        String titoloalcolpot1="";
        String titoloalcoleff1="";
        String num_prot1="";
        String ente_cert1="";
        String data_ido1="";
        String tenore_zucchero1="";
        String tenore_zucchero3="";
        String titoloalcoltot3="";
        String titoloalcoleff3="";
        String titoloalcolpot3="";
        String titoloalcolpot4="";
        String titoloalcoleff2="";
        String tenore_zucchero2="";
        String montegradi="";
        String perc_igp1="";
        String perc_igp2="";
        String perc_igp3="";
        String note="";
        String data_operazione="";
        String temp_double="";
        double qtaL1=0;
        double qtaKg2=0;
        double qtaL2=0;
        double qtaKg1=0;
        double qtaL3=0;
        double qtaKg3=0;
        String invio_sian_oper="";
        String esonero_deroga ="";
        String altre_varieta3="";
        String num_doc_giust="";
        String data_doc_giust="";

        prodotto3=editText_prodotto3.getText().trim();
        note=this.note.getText().trim();

        LocalDate dat=null;
        dat=dtp_data.getValue();
        if (dat!=null){
            data_operazione=dat.toString();
        }
        dat=dtp_datadocgiust.getValue();
        if (dat!=null){
            data_doc_giust=dat.toString();
        }

       CodiceDescrizione des= cmbx_esoneroderoga.getSelectionModel().getSelectedItem();
       if (des!=null){
           esonero_deroga=des.getCodice();
       }

        num_doc_giust=editText_numdocgiust.getText().trim();
        titoloalcoltot3=editText_titolo_alcol_tot3.getText().trim();
        titoloalcoleff3=editText_titolo_alcol_eff3.getText().trim();
        altre_varieta3=editText_altrevarieta3.getText().trim();

        // Pool totals are summed over every row. They feed both the zero-quantity checks and the
        // values passed to insert_update and SLCLCreate.
        for (int i=0;i<lista_1.size();i++) {
            qtaKg1 += lista_1.get(i).getColumn_qtaKg();
            qtaL1 += lista_1.get(i).getColumn_qtaL();
        }

        for (int i=0;i<lista_2.size();i++) {
            qtaKg2 += lista_2.get(i).getColumn_qtaKg();
            qtaL2 += lista_2.get(i).getColumn_qtaL();
        }

        for (int i=0;i<lista_3.size();i++) {
            qtaKg3 += lista_3.get(i).getColumn_qtaKg();
            qtaL3 += lista_3.get(i).getColumn_qtaL();
        }



        // Messages are written in order from index 0, so campi_vuoti[0] is non-null exactly when
        // count > 0. The array holds at most 20 messages; a 21st would throw
        // ArrayIndexOutOfBoundsException.
        String [] campi_vuoti = new String[20];

        int count=0;

        //CONTROLLI VALIDAZIONE DATI POOL1
        for (int i=0;i<lista_1.size();i++) {
            prodotto1 = lista_1.get(i).getColumn_prodotto();
            if (prodotto1.equals("")){
                campi_vuoti[count]=("(Prodotto Scarico) Campo bloccante ");count++;
            }else{

                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String stato_fisico="";
                String atto_certificato="";
                String classificazione="";
                String pratica_enologica="";

                // If the lookup returns several rows, the last one wins. If it returns none, every
                // field stays "" and the stato_fisico check below adds a blocking message.
                for (int k=0;k<ret.length();k++){
                    JSONObject obj=ret.getJSONObject(k);
                     stato_fisico=obj.getString("sian_cod_stato_fisico");
                     atto_certificato=obj.getString("sian_atto_certificato");
                     classificazione=obj.getString("sian_classificazione");
                     pratica_enologica=obj.getString("sian_pratiche_eno");
                }

                String tit_tem = lista_1.get(i).getColumn_titoloalcolpot();
                String tit_eff = lista_1.get(i).getColumn_titoloalcoleff();

                    if (classificazione.equals("")) {
                    campi_vuoti[count] = ("(Classificazione Scarico) Campo bloccante"); count++;
                }

                // Only physical state code "1" is accepted for unloaded products.
                if (stato_fisico.equals("1") == false){
                    campi_vuoti[count] = ("(StatoFisico Scarico) Campo bloccante"); count++;
                }

            }

        }

        //CONTROLLI VALIDAZIONE DATI POOL2
        for (int i=0;i<lista_2.size();i++) {
            prodotto1 = lista_2.get(i).getColumn_prodotto();
            if (prodotto1.equals("")){
                campi_vuoti[count]=("(Prodotto Scarico) Campo bloccante ");count++;
            }else{

                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String stato_fisico="";
                String atto_certificato="";
                String classificazione="";
                String pratica_enologica="";

                for (int k=0;k<ret.length();k++){
                    JSONObject obj=ret.getJSONObject(k);
                    stato_fisico=obj.getString("sian_cod_stato_fisico");
                    atto_certificato=obj.getString("sian_atto_certificato");
                    classificazione=obj.getString("sian_classificazione");
                    pratica_enologica=obj.getString("sian_pratiche_eno");
                }


                String tit_tem = lista_2.get(i).getColumn_titoloalcolpot();
                String tit_eff = lista_2.get(i).getColumn_titoloalcoleff();




                // Pool 2 checks only the physical state, not the classification that pool 1 also
                // checks.
                if (stato_fisico.equals("1") == false){
                    campi_vuoti[count] = ("(StatoFisico Scarico) Campo bloccante"); count++;
                }

            }

        }

        //CONTROLLI VALIDAZIONE DATI POOL3
        if (prodotto3.equals("")) {
            campi_vuoti[count] = ("(Prodotto Carico) Campo bloccante ");
            count++;
        }else {

            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String stato_fisico = "";
            String pratica_enologica = "";
            String classificazione = "";


            for (int i = 0; i < ret.length(); i++) {
                JSONObject obj = ret.getJSONObject(i);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                classificazione = obj.getString("sian_classificazione");
            }
            if (stato_fisico.equals("1") == false) {
                campi_vuoti[count] = ("(Prodotto carico) Stato Fisico Campo bloccante");
                count++;
            }
            if (pratica_enologica.equals("")) {
                campi_vuoti[count] = ("(Prodotto carico) Pratica Enologica Campo bloccante");
                count++;
            }
            if (classificazione.equals("")) {
                campi_vuoti[count] = ("(Prodotto carico) Classificazione Campo bloccante");
                count++;
            }
        }

        HashMap lis = FXMLDocumentController.util.getParameters();
        // A missing key makes get return null, and toString then throws NullPointerException.
        String  mexal_collegamento=lis.get("MEXAL_COLLEGAMENTO").toString();
        String  mexal_collegamento_prodotto_conf=lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String  mexal_produzione=lis.get("MEXAL_PRODUZIONE").toString();


        // The password prompt appears only when editing, when check_idSian is not ticked, and when
        // checkIFSameDate reports false. Any answer other than the trimmed text "PROCEDI", or
        // cancelling, leaves controlIfChangeDate false, but the save continues either way.
        if (flag_modifica==true){
            //richiedo la password per andare avanti
            boolean trap=check_idSian.isSelected();
            // This compares the picked date with the stored row identified by idRowSelected.
            boolean dater=FXMLDocumentController.util.checkIFSameDate(idRowSelected,data_operazione);

            if (!(trap) && !(dater)) {
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                if (resultim.isPresent()) {
                    if (resultim.get().trim().trim().equals("PROCEDI")) {
                        //se si procede sarà cambiata la data della operazione
                        controlIfChangeDate=true;
                    }
                }
            }
        }



        // A pool counts as empty only when both its kg and litre totals are exactly 0. Because
        // these checks run after the password dialog, that dialog can appear before a quantity
        // error blocks the save.
        if ((qtaKg1 ==0) && (qtaL1 ==0)){
            campi_vuoti[count]=("Prodotto Scarico Qta bloccante");count++;
        }
        if ((qtaKg2 ==0) && (qtaL2 ==0)){
            campi_vuoti[count]=("Prodotto Scarico2 Qta bloccante");count++;
        }
        if ((qtaKg3 ==0) && (qtaL3 ==0)){
            campi_vuoti[count]=("Prodotto Carico Qta bloccante");count++;
        }


        if (campi_vuoti[0]!=null){
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti){
                if (s!=null) {
                    builder.append(s+"\r\n");
                }
            }
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE:","VALIDAZIONE",builder.toString());
            return;
        }


        String ret="";

        // This list is recreated on each save. It collects the reference of every document created
        // in this run, so a later failure can delete them.
        docsMX=new ArrayList<>();
        List<String> prodotto= new ArrayList<>();;
        List<Double> qta=new ArrayList<>();
        List <String> lotto=new ArrayList<>();
        List <Double> lotto_qta=new ArrayList<>();
        String resulT="";


        // No document is created and nothing is stored unless the server answers exactly
        // "STARTED".
        String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
        if (shakeron.equals("STARTED")) {
            //preparo i dati del movimento e chiamo la funzione del collegamento
            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();
            for (ColumnTablePoolCompleta liss : lista_1) {
                String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(liss.getColumn_prodotto());
                String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                Double massa=FXMLDocumentController.ricerca.getMassaFromProdottoReturn(liss.getColumn_prodotto());
                //controllo se va collegato con mexal o no
                resulT=FXMLDocumentController.sk1Comm.checkArtMexal(liss.getColumn_prodotto());
                if (resulT.contains("#ERR:")){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:","",resulT);
                    return;
                }
                // checkArtMexal must return an integer string. Any other non-error text throws
                // NumberFormatException. Only a value > 0 adds the row to the document; other rows
                // are left out of it but are still counted in the saved totals.
                int collegato=Integer.parseInt(resulT);
                if (collegato>0){
                    String h="";
                    // Litres are sent for rows matching this condition; all other rows send
                    // kilograms. lotto and lotto_qta get "" and 0.0 so their indexes stay in step
                    // with prodotto and qta.
                    if ((massa>0) && (um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaL());
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }else{
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaKg());
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }
                }

            }

            // Pool 2 rows are appended to the same lists as pool 1, so both pools produce one
            // unload document.
            for (ColumnTablePoolCompleta liss : lista_2) {
                String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(liss.getColumn_prodotto());
                String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                Double massa=FXMLDocumentController.ricerca.getMassaFromProdottoReturn(liss.getColumn_prodotto());
                //controllo se va collegato con mexal o no
                resulT=FXMLDocumentController.sk1Comm.checkArtMexal(liss.getColumn_prodotto());
                if (resulT.contains("#ERR:")){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:","",resulT);
                    return;
                }
                int collegato=Integer.parseInt(resulT);
                if (collegato>0){
                    String h="";
                    if ((massa>0) && (um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaL());
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }else{
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaKg());
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }
                }

            }
            //genero i documenti
            if (prodotto.size()>0) {

                //scarico prima
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "LIEL", lotto, lotto_qta, idRowSelected);
                if (ret.contains("#ERR")) {
                    //se arriva errore da mexal prima di uscire cancello tutti i documenti gia creati nella lista docsmx
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] si = new String[1];
                        int[] se = new int[1];
                        int[] nu = new int[1];
                        String[] da = new String[1];
                        String[] cl = new String[1];
                        // Each reference has the form "si|se|nu|date…". Series and number may come
                        // back as decimals, for example "3.0" becomes 3 through floor. The first 8
                        // characters of the date field are read as yyyyMMdd and rewritten as
                        // yyyy-MM-dd. A shorter field throws StringIndexOutOfBoundsException.
                        String[] h = docsMX.get(i).split("\\|");
                        si[0] = h[0];
                        se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                        nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                        String anno=h[3].substring(0,4);
                        String mese=h[3].substring(4,6);
                        String gg=h[3].substring(6,8);
                        da[0] =anno+"-"+mese+"-"+gg;
                        cl[0] = "";
                        //cancello il tutto
                        FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                    }
                    // A message containing "Documento" gets the extra instruction to close the
                    // document left open in Mexal and confirm again.
                    if (ret.contains("Documento")){
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        return;
                    }
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                    return;
                }else{
                    docsMX.add(ret);
                }
            }

            // The lists are emptied so the load document contains only prodotto3.
            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();




            String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            Double massa=FXMLDocumentController.ricerca.getMassaFromProdottoReturn(prodotto3);
            //controllo se va collegato con mexal o no
            resulT=FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
            if (resulT.contains("#ERR:")){
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:","",resulT);
                return;
            }
            int collegato=Integer.parseInt(resulT);
            if (collegato>0){
                String h="";
                if ((massa>0) && (um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){
                    prodotto.add(prodotto3);
                    // Pool 3 sends the summed lista_3 totals under the single code prodotto3.
                    qta.add(qtaL3);
                    lotto.add("");
                    lotto_qta.add(0.0);
                }else{
                    prodotto.add(prodotto3);
                    qta.add(qtaKg3);
                    lotto.add("");
                    lotto_qta.add(0.0);
                }
            }


            if (prodotto.size()>0) {
                //carico la vasca
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "LIEL", lotto, lotto_qta, idRowSelected);
                // If the load fails, this loop deletes the unload document stored in docsMX.
                if (ret.contains("#ERR")) {
                    //se arriva errore da mexal prima di uscire cancello tutti i documenti gia creati nella lista docsmx
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] si = new String[1];
                        int[] se = new int[1];
                        int[] nu = new int[1];
                        String[] da = new String[1];
                        String[] cl = new String[1];
                        String[] h = docsMX.get(i).split("\\|");
                        si[0] = h[0];
                        se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                        nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                        String anno=h[3].substring(0,4);
                        String mese=h[3].substring(4,6);
                        String gg=h[3].substring(6,8);
                        da[0] =anno+"-"+mese+"-"+gg;
                        cl[0] = "";
                        //cancello il tutto
                        FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                    }
                    if (ret.contains("Documento")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        return;
                    }
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                    return;
                } else {
                    docsMX.add(ret);
                }
            }



            // Reached only after every document was created, or skipped because no item is linked.
            // The totals passed here are the full pool totals, including rows that were left out
            // of the documents.
            insert_update(data_operazione,prodotto3,qtaKg1,qtaL1,qtaKg2,qtaL2,qtaKg3,qtaL3,titoloalcoltot3,titoloalcoleff3,altre_varieta3,note,data_doc_giust,num_doc_giust,esonero_deroga);



        }else{
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
            return;
        }



    }

    /**
     * Returns the form to a new operation: today's date, empty pools, the empty exemption choice,
     * and no row selected. Clearing flag_modifica and idRowSelected makes the next salva treat the
     * data as a new entry, so it does not prompt for the date-change password.
     */
    public void resetta() {

        note.setText("");
        editText_prodotto3.setText("");
        editText_prodottodescrizione3.setText("");
        editText_titolo_alcol_tot3.setText("");
        editText_titolo_alcol_eff3.setText("");
        editText_altrevarieta3.setText("");
        flag_modifica = false;
        dtp_data.setValue(LocalDate.now());
        // The backing lists are cleared as well as the table items, because salva sums lista_1,
        // lista_2 and lista_3 and not the table contents.
        lista_1.clear();
        lista_2.clear();
        lista_3.clear();
        table_vasca1.getItems().clear();
        table_vasca2.getItems().clear();
        table_vasca3.getItems().clear();
        table_vasca1.refresh();
        table_vasca2.refresh();
        table_vasca3.refresh();
        cmbx_esoneroderoga.getSelectionModel().selectFirst();

        idRowSelected=0;
        note.setText("");
    }





}
