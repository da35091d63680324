package vin.controller;

import com.jfoenix.controls.JFXButton;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import vin.Class.ColumnTableCodiceDescrizione;
import vin.Class.ColumnTableTipoVinoAna;
import vin.Class.ColumnTableVarieta;
import vin.Class.Product;

public class AnagProdottiController implements Initializable {

    @FXML
    ComboBox cmbx_codstatfis_tipovino, cmbx_classificazione_tipovino, cmbx_attocert_tipovino, cmbx_colore_tipovino, cmbx_biologico_tipovino,
            cmbx_codebacchus_tipovino, cmbx_provenienza_tipovino, cmbx_codzonavit_tipovino, cmbx_codsottozona_tipovino,
            cmbx_origineuve_tipovino;

    @FXML
    ComboBox editText_codicevigna_tipovino;

    @FXML
    TextField editText_annata, editText_massavol_tipovino, editText_annataperc_tipovino, editText_volnom_tipovino;

    @FXML
    TableView<ColumnTableCodiceDescrizione> table_menzioni, table_praticheenologiche;

    @FXML
    TableView<ColumnTableVarieta> table_varieta;

    @FXML
    TableView<ColumnTableCodiceDescrizione> table_paeseprovenienza;

    @FXML
    TextField editText_codice_partita_gg_tipovino, editText_coddopigp;

    @FXML
    Button btnSearchDopIgp;

    @FXML
    TitledPane titled_menzioni, titled_pratiche, titled_paesi, titled_varieta;

    @FXML
    Button btnClearField;

    @FXML
    private JFXButton btn_riprisitna;


    /**
     * Each control is enabled only when the Product flag for that field is true; the DOP/IGP text
     * field, its search button and its clear button share one flag.
     */
    public void setAnagFromProd(Product p) {

        cmbx_codstatfis_tipovino.setDisable(!p.isStato_fisico());
        editText_annata.setDisable(!p.isAnnata());
        cmbx_classificazione_tipovino.setDisable(!p.isClassificazione());
        cmbx_attocert_tipovino.setDisable(!p.isAtto_certificato());
        editText_coddopigp.setDisable(!p.isCodice_dop_igp());
        btnSearchDopIgp.setDisable(!p.isCodice_dop_igp());
        btnClearField.setDisable(!p.isCodice_dop_igp());
        cmbx_colore_tipovino.setDisable(!p.isColore());
        cmbx_biologico_tipovino.setDisable(!p.isBiologico());
        cmbx_codebacchus_tipovino.setDisable(!p.isEbacchus());
        cmbx_origineuve_tipovino.setDisable(!p.isOrigine_uve());
        cmbx_provenienza_tipovino.setDisable(!p.isProvenienza());
        cmbx_codzonavit_tipovino.setDisable(!p.isZona_viticola());
        cmbx_codsottozona_tipovino.setDisable(!p.isSottozona());
        editText_codicevigna_tipovino.setDisable(!p.isVigna());
        editText_massavol_tipovino.setDisable(!p.isMassa());
        editText_annataperc_tipovino.setDisable(!p.isPerc_annata());
        editText_volnom_tipovino.setDisable(!p.isVolume());
        editText_codice_partita_gg_tipovino.setDisable(!p.isPartita());
        // Collapsibility is set but expansion is left unchanged, so a pane expanded earlier stays
        // expanded.
        titled_menzioni.setCollapsible(p.isMenzione());
        titled_pratiche.setCollapsible(p.isPratiche_enologiche());
        titled_paesi.setCollapsible(p.isPaese());
        titled_varieta.setCollapsible(p.isVarieta());

        // A section's table is shown exactly when its pane is collapsible, since both read the
        // same flag.
        table_varieta.setVisible(p.isVarieta());
        table_paeseprovenienza.setVisible(p.isPaese());
        table_praticheenologiche.setVisible(p.isPratiche_enologiche());
        table_menzioni.setVisible(p.isMenzione());
    }

    /**
     * Resets every field to the state setAnagFromProd gives a Product with all flags false, and
     * also collapses the panes.
     */
    public void setAnagDefault() {
        //set disable di default

        cmbx_codstatfis_tipovino.setDisable(true);
        editText_annata.setDisable(true);
        cmbx_classificazione_tipovino.setDisable(true);
        cmbx_attocert_tipovino.setDisable(true);
        editText_coddopigp.setDisable(true);
        btnSearchDopIgp.setDisable(true);
        btnClearField.setDisable(true);
        cmbx_colore_tipovino.setDisable(true);
        cmbx_biologico_tipovino.setDisable(true);
        cmbx_codebacchus_tipovino.setDisable(true);
        cmbx_origineuve_tipovino.setDisable(true);
        cmbx_provenienza_tipovino.setDisable(true);
        cmbx_codzonavit_tipovino.setDisable(true);
        cmbx_codsottozona_tipovino.setDisable(true);
        editText_codicevigna_tipovino.setDisable(true);
        editText_massavol_tipovino.setDisable(true);
        editText_annataperc_tipovino.setDisable(true);
        editText_volnom_tipovino.setDisable(true);
        editText_codice_partita_gg_tipovino.setDisable(true);
        // Panes are collapsed before being made non-collapsible so they are not left stuck open.
        titled_menzioni.setExpanded(false);
        titled_paesi.setExpanded(false);
        titled_pratiche.setExpanded(false);
        titled_varieta.setExpanded(false);
        titled_menzioni.setCollapsible(false);
        titled_pratiche.setCollapsible(false);
        titled_paesi.setCollapsible(false);
        titled_varieta.setCollapsible(false);

        table_varieta.setVisible(false);
        table_paeseprovenienza.setVisible(false);
        table_praticheenologiche.setVisible(false);
        table_menzioni.setVisible(false);

    }


    public HashMap<String, Product> importMatrix(String pathname) {
        //Builds a map from the second column of each ';'-separated line to its Product
        try {
            BufferedReader in = new BufferedReader(new FileReader(pathname));
            String line;
            String[] fields;
            String codice;
            // The first two lines are headers; a file with fewer lines gives an empty map, not
            // null.
            in.readLine(); //skip the first line
            in.readLine(); //skip the second line
            HashMap<String, Product> index = new HashMap<String, Product>();

            while ((line = in.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so every row yields the same column
                // count even when its last cells are blank; a line with no ';' leaves only
                // fields[0] and fields[1] throws.
                fields = line.split(";", -1);
                codice = fields[1];

                Product prodotto = new Product(fields);

                // A repeated code in column two overwrites the earlier Product, so the last row
                // with that code wins.
                index.put(codice, prodotto);
            }
            return index;

        } catch (FileNotFoundException ex) {
            System.out.println(ex);
            return null;
        } catch (IOException ex) {
            System.out.println(ex);
            return null;
        }
    }

    public void serialize(Object o, String filename) throws IOException {

        FileOutputStream fout = new FileOutputStream(filename);
        ObjectOutputStream out = new ObjectOutputStream(fout);
        out.writeObject(o);
        // Closing the object stream also closes fout; the second close does nothing more. An
        // exception in writeObject leaves both open.
        out.close();
        fout.close();
        System.out.printf("Serialized data is saved in /tmp/employee.ser");
    }

    public Object deserialize(String fileName)
            throws IOException, ClassNotFoundException {
        FileInputStream fis = new FileInputStream(fileName);
        BufferedInputStream bis = new BufferedInputStream(fis);
        ObjectInputStream ois = new ObjectInputStream(bis);
        Object obj = ois.readObject();
        // Closing the object stream also closes the buffered and file streams beneath it.
        ois.close();
        return obj;
    }

    /**
     * Method that returns the string with the response of the user input dialog
     *
     * @param choice    The object dialog
     * @param response  type of response
     * @return the selected item prefixed with "DEBUG@" or "OK@", an error string on cancel, or null otherwise
     */
    private static String choiceInputDialogResult(ChoiceDialog choice, ButtonType response) {
        // A null response, such as a dialog closed without a button, maps to a null ButtonData and
        // falls through to return null.
        ButtonBar.ButtonData b = (response == null ? null : response.getButtonData());
        if (b == ButtonBar.ButtonData.HELP) {
            // String concatenation turns a null selection into "null" here, while the OK branch
            // calls toString and throws on null.
            return "DEBUG@"+choice.getSelectedItem();
        }

        if (b == ButtonBar.ButtonData.OK_DONE) {
            return "OK@"+choice.getSelectedItem().toString();
        }

        if (b == ButtonBar.ButtonData.CANCEL_CLOSE) {
            // Callers split on '@'; the leading '#' marks this as an error rather than a
            // selection.
            return "#ERR@Campo vuoto";
        }

        return null;
    }

    /**
     * A null new selection, as when the table is cleared, leaves the button's visibility as it
     * was.
     */
    private void onTipoVinoSelectionChanged(ObservableValue obs, ColumnTableTipoVinoAna vecchio,
                                            ColumnTableTipoVinoAna nuovo){

        if(nuovo != null){
            // The button is shown only for rows flagged 1; any other value hides it.
            if(nuovo.getColumn_precancellato() == 1){
                btn_riprisitna.setVisible(true);
            }
            else{
                btn_riprisitna.setVisible(false);
            }
        }

    }

}
