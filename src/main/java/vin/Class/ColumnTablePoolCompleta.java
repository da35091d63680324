/*
 * Holds one row of a JavaFX table with thirty-three values, from column_id and column_prodotto
 * through column_capacita. Thirty of them sit in JavaFX property wrappers. column_entecert and
 * column_tenorezucchero are CodiceDescrizione objects and column_dataido is a java.util.Date, and
 * these three are kept by reference as passed. The constructor copies each argument into its field
 * with no calculation, check or default, the getters hand back the current value, and each setter
 * installs a new wrapper or reference instead of changing the existing one, so values are only
 * ever replaced whole.
 */
package vin.Class;

import java.util.Date;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTablePoolCompleta {

    /**
     * Every field is public, so code outside can read or reassign a wrapper directly, bypassing
     * the getters and setters.
     */
    public SimpleIntegerProperty column_id;
    public SimpleStringProperty column_prodotto;
    public SimpleStringProperty column_prodottodescr;
    public SimpleStringProperty column_codiceVasca;
    public SimpleStringProperty column_descrVasca;
    /**
     * column_giacenza and column_residuo are filled independently. This class computes neither
     * from the other and enforces no ordering between them.
     */
    public SimpleDoubleProperty column_giacenza;
    public SimpleDoubleProperty column_residuo;
    /**
     * column_percigp and the titoloalcol fields are strings, not numbers, so any sorting or
     * arithmetic on them must parse first. As text, "9.5" compares greater than "12".
     */
    public SimpleStringProperty column_percigp;
    public SimpleStringProperty column_numprot;
    /**
     * Kept as a plain CodiceDescrizione reference rather than a property, so there is nothing to
     * listen to. It changes only through setColumn_entecert or direct assignment.
     */
    public CodiceDescrizione column_entecert;
    public SimpleStringProperty column_serie;
    /**
     * column_serie, column_da, column_a and column_totale are all text. No numeric relation
     * between da, a and totale is computed or checked here.
     */
    public SimpleStringProperty column_da;
    public SimpleStringProperty column_a;
    public SimpleStringProperty column_totale;
    /**
     * The Date passed in is stored as is, not copied, so later changes the caller makes through
     * that same Date object show up in this row.
     */
    public Date column_dataido;
    public SimpleStringProperty column_titoloalcoltot;
    public SimpleStringProperty column_titoloalcolpot;
    public SimpleStringProperty column_titoloalcoleff;
    public SimpleStringProperty column_metodope;
    public SimpleStringProperty column_trattamenti;
    public SimpleStringProperty column_altrevarieta;
    public SimpleStringProperty column_gradoacidita;
    public SimpleStringProperty column_montegradi;
    public SimpleStringProperty column_gginvecchiamento;
    public CodiceDescrizione column_tenorezucchero;
    /**
     * column_qtaL and column_qtaKg are set separately, and neither is converted from the other, so
     * they can disagree if only one is updated.
     */
    public SimpleDoubleProperty column_qtaL;
    public SimpleDoubleProperty column_qtaKg;
    public SimpleBooleanProperty column_invio;
    public SimpleStringProperty column_prodottoMexal;
    public SimpleStringProperty column_descrMexal;
    public SimpleStringProperty column_lotto;
    /**
     * column_nconfez is a double, so a count such as 12 is held as 12.0.
     */
    public SimpleDoubleProperty column_nconfez;
    public SimpleDoubleProperty column_capacita;

    /**
     * The parameter order differs from the field order: column_tenorezucchero is the twelfth
     * argument and column_capacita the last. Many same-typed String and double parameters sit next
     * to each other, so two of them can be swapped without a compile error, and each must be
     * matched by position.
     */
    public ColumnTablePoolCompleta(int column_id, String column_prodotto, String column_prodottodescr, String column_codiceVasca, String column_descrVasca, double column_giacenza, double column_residuo, String column_percigp, String column_titoloalcoltot, String column_titoloalcolpot, String column_titoloalcoleff, CodiceDescrizione column_tenorezucchero, double column_qtaL, double column_qtaKg, boolean column_invio, String column_gginvecchiamento, String column_numprot, CodiceDescrizione column_entecert, Date column_dataido, String column_prodottoMexal, String column_descrMexal, String column_lotto, double column_nconfez, String column_serie, String column_da, String column_a, String column_totale, String column_gradoacidita, String column_montegradi, String column_metodope, String column_trattamenti, String column_altre_varieta, double column_capacita) {
        this.column_id = new SimpleIntegerProperty(column_id);
        this.column_prodotto = new SimpleStringProperty(column_prodotto);
        this.column_prodottodescr = new SimpleStringProperty(column_prodottodescr);
        this.column_codiceVasca = new SimpleStringProperty(column_codiceVasca);
        this.column_descrVasca = new SimpleStringProperty(column_descrVasca);
        this.column_giacenza = new SimpleDoubleProperty(column_giacenza);
        this.column_residuo = new SimpleDoubleProperty(column_residuo);
        this.column_percigp = new SimpleStringProperty(column_percigp);
        this.column_titoloalcoltot = new SimpleStringProperty(column_titoloalcoltot);
        this.column_titoloalcolpot = new SimpleStringProperty(column_titoloalcolpot);
        this.column_titoloalcoleff = new SimpleStringProperty(column_titoloalcoleff);
        // The two CodiceDescrizione arguments and the Date are assigned directly, so a null stays
        // null and the matching getter returns null. Every other argument gets its own new
        // wrapper, which also holds null if given null.
        this.column_tenorezucchero = column_tenorezucchero;
        this.column_qtaL = new SimpleDoubleProperty(column_qtaL);
        this.column_qtaKg = new SimpleDoubleProperty(column_qtaKg);
        this.column_invio = new SimpleBooleanProperty(column_invio);
        this.column_gginvecchiamento = new SimpleStringProperty(column_gginvecchiamento);
        this.column_numprot = new SimpleStringProperty(column_numprot);
        this.column_entecert = column_entecert;
        this.column_dataido = column_dataido;
        this.column_descrMexal = new SimpleStringProperty(column_descrMexal);
        this.column_prodottoMexal = new SimpleStringProperty(column_prodottoMexal);
        this.column_lotto = new SimpleStringProperty(column_lotto);
        this.column_nconfez = new SimpleDoubleProperty(column_nconfez);
        this.column_a = new SimpleStringProperty(column_a);
        this.column_da = new SimpleStringProperty(column_da);
        this.column_serie = new SimpleStringProperty(column_serie);
        this.column_totale = new SimpleStringProperty(column_totale);
        this.column_gradoacidita = new SimpleStringProperty(column_gradoacidita);
        this.column_montegradi = new SimpleStringProperty(column_montegradi);
        // The parameter column_altre_varieta fills the field column_altrevarieta.
        this.column_altrevarieta = new SimpleStringProperty(column_altre_varieta);
        this.column_metodope = new SimpleStringProperty(column_metodope);
        this.column_trattamenti = new SimpleStringProperty(column_trattamenti);
        this.column_capacita = new SimpleDoubleProperty(column_capacita);
    }

    public String getColumn_serie() {
        return column_serie.get();
    }

    /**
     * Like every setter in this class, this replaces the whole wrapper. A listener or binding on
     * the former column_serie property stays attached to the old object and never sees the new
     * value.
     */
    public void setColumn_serie(String column_serie) {
        this.column_serie = new SimpleStringProperty(column_serie);
    }

    public String getColumn_da() {
        return column_da.get();
    }

    public void setColumn_da(String column_da) {
        this.column_da = new SimpleStringProperty(column_da);
    }

    public String getColumn_a() {
        return column_a.get();
    }

    public void setColumn_a(String column_a) {
        this.column_a = new SimpleStringProperty(column_a);
    }

    public String getColumn_totale() {
        return column_totale.get();
    }

    public void setColumn_totale(String column_totale) {
        this.column_totale = new SimpleStringProperty(column_totale);
    }

    public String getColumn_prodottoMexal() {
        return column_prodottoMexal.get();
    }

    public void setColumn_prodottoMexal(String column_prodottoMexal) {
        this.column_prodottoMexal = new SimpleStringProperty(column_prodottoMexal);
    }

    public String getColumn_descrMexal() {
        return column_descrMexal.get();
    }

    public void setColumn_descrMexal(String column_descrMexal) {
        this.column_descrMexal = new SimpleStringProperty(column_descrMexal);
    }

    public String getColumn_lotto() {
        return column_lotto.get();
    }

    public void setColumn_lotto(String column_lotto) {
        this.column_lotto = new SimpleStringProperty(column_lotto);
    }

    public double getColumn_nconfez() {
        return column_nconfez.get();
    }

    /**
     * Accepts fractional values as given. Nothing rounds the count to a whole number.
     */
    public void setColumn_nconfez(double column_nconfez) {
        this.column_nconfez = new SimpleDoubleProperty(column_nconfez);
    }

    /**
     * Installs a new wrapper in the same way as the other setters. The getter follows just below.
     */
    public void setColumn_capacita(double column_capacita) {
        this.column_capacita = new SimpleDoubleProperty(column_capacita);
    }

    public double getColumn_capacita() {
        return column_capacita.get();
    }

    public String getColumn_numprot() {
        return column_numprot.get();
    }

    public void setColumn_numprot(String column_numprot) {
        this.column_numprot = new SimpleStringProperty(column_numprot);
    }

    /**
     * Returns the stored reference itself, not a copy.
     */
    public CodiceDescrizione getColumn_entecert() {
        return column_entecert;
    }

    public void setColumn_entecert(CodiceDescrizione column_entecert) {
        this.column_entecert = column_entecert;
    }

    public Date getColumn_dataido() {
        return column_dataido;
    }

    /**
     * Stores the caller's Date reference without copying it, as the constructor does.
     */
    public void setColumn_dataido(Date column_dataido) {
        this.column_dataido = column_dataido;
    }

    public String getColumn_gginvecchiamento() {
        return column_gginvecchiamento.get();
    }

    public void setColumn_gginvecchiamento(String column_gginvecchiamento) {
        this.column_gginvecchiamento = new SimpleStringProperty(column_gginvecchiamento);
    }

    /**
     * Autoboxes the primitive held by the property into a Boolean, so the result is never null.
     */
    public Boolean getColumn_invio() {
        return column_invio.get();
    }

    /**
     * The boxed argument is unboxed for the SimpleBooleanProperty constructor, so passing null
     * throws NullPointerException before anything is assigned and the old wrapper stays.
     */
    public void setColumn_invio(Boolean column_invio) {
        this.column_invio = new SimpleBooleanProperty(column_invio);
    }

    public int getColumn_id() {
        return column_id.get();
    }

    /**
     * Only the wrapper changes. Any other rows holding the same id are not looked up or updated.
     */
    public void setColumn_id(int column_id) {
        this.column_id = new SimpleIntegerProperty(column_id);
    }

    public String getColumn_prodotto() {
        return column_prodotto.get();
    }

    public void setColumn_prodotto(String column_prodotto) {
        this.column_prodotto = new SimpleStringProperty(column_prodotto);
    }

    public String getColumn_prodottodescr() {
        return column_prodottodescr.get();
    }

    public void setColumn_prodottodescr(String column_prodottodescr) {
        this.column_prodottodescr = new SimpleStringProperty(column_prodottodescr);
    }

    public String getColumn_codiceVasca() {
        return column_codiceVasca.get();
    }

    public void setColumn_codiceVasca(String column_codiceVasca) {
        this.column_codiceVasca = new SimpleStringProperty(column_codiceVasca);
    }

    public String getColumn_descrVasca() {
        return column_descrVasca.get();
    }

    public void setColumn_descrVasca(String column_descrVasca) {
        this.column_descrVasca = new SimpleStringProperty(column_descrVasca);
    }

    /**
     * Returns the stored double exactly as constructed or last set. It is not recalculated from
     * column_residuo or the quantity fields.
     */
    public double getColumn_giacenza() {
        return column_giacenza.get();
    }

    public void setColumn_giacenza(double column_giacenza) {
        this.column_giacenza = new SimpleDoubleProperty(column_giacenza);
    }

    public double getColumn_residuo() {
        return column_residuo.get();
    }

    public void setColumn_residuo(double column_residuo) {
        this.column_residuo = new SimpleDoubleProperty(column_residuo);
    }

    public String getColumn_percigp() {
        return column_percigp.get();
    }

    public void setColumn_percigp(String column_percigp) {
        this.column_percigp = new SimpleStringProperty(column_percigp);
    }

    public String getColumn_titoloalcoltot() {
        return column_titoloalcoltot.get();
    }

    public void setColumn_titoloalcoltot(String column_titoloalcoltot) {
        this.column_titoloalcoltot = new SimpleStringProperty(column_titoloalcoltot);
    }

    public String getColumn_titoloalcolpot() {
        return column_titoloalcolpot.get();
    }

    public void setColumn_titoloalcolpot(String column_titoloalcolpot) {
        this.column_titoloalcolpot = new SimpleStringProperty(column_titoloalcolpot);
    }

    public String getColumn_titoloalcoleff() {
        return column_titoloalcoleff.get();
    }

    public void setColumn_titoloalcoleff(String column_titoloalcoleff) {
        this.column_titoloalcoleff = new SimpleStringProperty(column_titoloalcoleff);
    }

    public String getColumn_gradoacidita() {
        return column_gradoacidita.get();
    }

    public void setColumn_gradoacidita(String column_gradoacidita) {
        this.column_gradoacidita = new SimpleStringProperty(column_gradoacidita);
    }

    /**
     * The matching setter, setColumn_montegradi, sits further down, after setColumn_altrevarieta.
     */
    public String getColumn_montegradi() {
        return column_montegradi.get();
    }

    public String getColumn_metodope() {
        return column_metodope.get();
    }

    public void setColumn_metodope(String column_metodope) {
        this.column_metodope = new SimpleStringProperty(column_metodope);
    }

    public String getColumn_trattamenti() {
        return column_trattamenti.get();
    }

    public void setColumn_trattamenti(String column_trattamenti) {
        this.column_trattamenti = new SimpleStringProperty(column_trattamenti);
    }

    /**
     * Reads from column_altrevarieta, which the constructor fills from its column_altre_varieta
     * parameter.
     */
    public String getColumn_altrevarieta() {
        return column_altrevarieta.get();
    }

    public void setColumn_altrevarieta(String column_altrevarieta) {
        this.column_altrevarieta = new SimpleStringProperty(column_altrevarieta);
    }

    public void setColumn_montegradi(String column_montegradi) {
        this.column_montegradi = new SimpleStringProperty(column_montegradi);
    }

    /**
     * Returns the stored CodiceDescrizione reference itself, or null if null was passed in.
     */
    public CodiceDescrizione getColumn_tenorezucchero() {
        return column_tenorezucchero;
    }

    /**
     * Assigns the reference directly with no wrapper, so null is accepted and later returned by
     * the getter.
     */
    public void setColumn_tenorezucchero(CodiceDescrizione column_tenorezucchero) {
        this.column_tenorezucchero = column_tenorezucchero;
    }

    /**
     * Reads column_qtaL alone. No value is derived from column_qtaKg.
     */
    public double getColumn_qtaL() {
        return column_qtaL.get();
    }

    public void setColumn_qtaL(double column_qtaL) {
        this.column_qtaL = new SimpleDoubleProperty(column_qtaL);
    }

    public double getColumn_qtaKg() {
        return column_qtaKg.get();
    }

    /**
     * Like the other setters, this swaps in a new SimpleDoubleProperty, so anything bound to the
     * old one keeps the previous quantity.
     */
    public void setColumn_qtaKg(double column_qtaKg) {
        this.column_qtaKg = new SimpleDoubleProperty(column_qtaKg);
    }

}
