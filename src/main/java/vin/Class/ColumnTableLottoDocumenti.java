/*
 * Holds one table row of lot details: product code, description and mx code, gginv text, protocol
 * number, certification date, certifying body, lot code and quantity. The certification date is
 * stored as yyyy-MM-dd text inside an untyped object property. getColumn_datacertlotto parses that
 * text back to a Date, and getColumn_datacertlottoAsString formats the Date again for display. The
 * String and quantity setters replace their property objects, while the date setter writes into
 * the existing one.
 */
package vin.Class;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * BEAN table grid colonne
 */
public class ColumnTableLottoDocumenti {
	
    SimpleStringProperty column_prodottolotto;
    SimpleStringProperty column_prodottomxlotto;
    SimpleStringProperty column_prodottodescrlotto;
    SimpleStringProperty column_nprotocollolotto;
    /**
     * Raw SimpleObjectProperty that holds either a yyyy-MM-dd String or null, never a Date,
     * because both the constructor and the setter convert the date before storing it.
     */
    SimpleObjectProperty column_datacertlotto;
    SimpleStringProperty column_entecertlotto;
    SimpleStringProperty column_codicelotto;
    SimpleDoubleProperty column_qtalotto;
    public SimpleStringProperty column_gginv_lotto;


    /**
     * Parameter order differs from field order: the mx code comes third and gginv fourth, so the
     * String arguments must be passed in exactly this order.
     */
    public ColumnTableLottoDocumenti(String column_prodottolotto, String column_prodottodescrlotto, String column_prodottomxlotto, String column_gginv_lotto,
                                     String column_nprotocollolotto, Date column_datacertlotto,
                                     String column_entecertlotto, String column_codicelotto, double column_qtalotto) {

        this.column_prodottolotto = new SimpleStringProperty(column_prodottolotto);
        this.column_prodottodescrlotto = new SimpleStringProperty(column_prodottodescrlotto);
        this.column_nprotocollolotto = new SimpleStringProperty(column_nprotocollolotto);
        String smpd = "";
        // Formatting drops the time of day, so reading the date back through
        // getColumn_datacertlotto gives midnight of the same calendar day in the default time
        // zone.
        if (column_datacertlotto != null) {
            final SimpleDateFormat smp = new SimpleDateFormat("yyyy-MM-dd");
            smpd = smp.format(column_datacertlotto);
            this.column_datacertlotto = new SimpleObjectProperty(smpd);
        } else {
            this.column_datacertlotto = new SimpleObjectProperty(column_datacertlotto);
        }
        this.column_entecertlotto = new SimpleStringProperty(column_entecertlotto);
        this.column_codicelotto = new SimpleStringProperty(column_codicelotto);
        this.column_qtalotto = new SimpleDoubleProperty(column_qtalotto);
        this.column_gginv_lotto = new SimpleStringProperty(column_gginv_lotto);
        this.column_prodottomxlotto = new SimpleStringProperty(column_prodottomxlotto);
    }

    public String getColumn_prodottomxlotto() {
        return column_prodottomxlotto.get();
    }

    /**
     * Each String and quantity setter builds a new property object, so a binding held on the
     * previous property no longer follows the row.
     */
    public void setColumn_prodottomxlotto(String column_prodottolotto) {
        this.column_prodottomxlotto = new SimpleStringProperty(column_prodottolotto);
    }

    public String getColumn_prodottolotto() {
        return column_prodottolotto.get();
    }

    public void setColumn_prodottolotto(String column_prodottolotto) {
        this.column_prodottolotto = new SimpleStringProperty(column_prodottolotto);
    }

    public String getColumn_prodottodescrlotto() {
        return column_prodottodescrlotto.get();
    }

    public void setColumn_prodottodescrlotto(String column_prodottodescrlotto) {
        this.column_prodottodescrlotto = new SimpleStringProperty(column_prodottodescrlotto);
    }

    public String getColumn_nprotocollolotto() {
        return column_nprotocollolotto.get();
    }

    public void setColumn_nprotocollolotto(String column_nprotocollolotto) {
        this.column_nprotocollolotto = new SimpleStringProperty(column_nprotocollolotto);
    }

    /**
     * Parses the stored text with the same yyyy-MM-dd pattern used on the way in, and returns null
     * when the property holds null.
     */
    public Date getColumn_datacertlotto() {
        Date td = null;
        if (column_datacertlotto.get() != null) {
            try {
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                td = dateFormat.parse(column_datacertlotto.get().toString());
            } catch (ParseException ex) {
                // Text that does not match the pattern is logged at SEVERE, and the method returns
                // null instead of throwing.
                Logger.getLogger(ColumnTableLottoDocumenti.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return td;
    }

    /**
     * Builds display text of the day, the full month name and a four-digit year; the five-letter
     * MMMMM field gives the full month name in the default locale.
     */
    public String getColumn_datacertlottoAsString() {
        final SimpleDateFormat smp = new SimpleDateFormat("dd MMMMM yyyy");
        // Returns an empty string when the property or its value is null, so callers get a
        // non-null String in that case.
        String strDate = null != column_datacertlotto && null != column_datacertlotto.get() ? smp.format(getColumn_datacertlotto()) : "";
        return strDate;
    }

    /**
     * Stores the date as a yyyy-MM-dd string on the existing property, unlike the string setters,
     * which replace their property.
     */
    public void setColumn_datacertlotto(Date date) {
        this.column_datacertlotto.set(date != null ? new SimpleDateFormat("yyyy-MM-dd").format(date) : null);
    }

    public String getColumn_entecertlotto() {
        return column_entecertlotto.get();
    }

    public void setColumn_entecertlotto(String column_entecertlotto) {
        this.column_entecertlotto = new SimpleStringProperty(column_entecertlotto);
    }

    public String getColumn_codicelotto() {
        return column_codicelotto.get();
    }

    public void setColumn_codicelotto(String column_codicelotto) {
        this.column_codicelotto = new SimpleStringProperty(column_codicelotto);
    }

    public double getColumn_qtalotto() {
        return column_qtalotto.get();
    }

    public void setColumn_qtalotto(double column_qtalotto) {
        this.column_qtalotto = new SimpleDoubleProperty(column_qtalotto);
    }

    public String getColumn_gginv_lotto() {
        return column_gginv_lotto.get();
    }

    public void setColumn_gginv_lotto(String column_gginv_lotto) {
        this.column_gginv_lotto = new SimpleStringProperty(column_gginv_lotto);
    }
}
