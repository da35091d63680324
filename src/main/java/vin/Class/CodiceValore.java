/*
 * Pairs a string code with a double value. toString shows only the value, while equals and
 * hashCode use only the code.
 */
package vin.Class;

public class CodiceValore {

    String codice;
    double valore;

    /**
     * Zero shows as an empty string; for example, 0.0 gives "" and 2.5 gives "2.5".
     */
    @Override
    public String toString() {
        if (valore == 0.0) {
            return "";
        }
        return valore + "";
    }

    public CodiceValore(String codice, double valore) {
        this.codice = codice;
        this.valore = valore;
    }

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public double getValore() {
        return valore;
    }

    public void setValore(double valore) {
        this.valore = valore;
    }

    @Override
    public int hashCode() {
        // Built from codice alone, or 0 when it is null, which matches equals ignoring valore.
        int hash = 0;
        hash += (codice != null ? codice.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        String codice_n = "";
        if (object instanceof CodiceValore) {
            codice_n = ((CodiceValore) object).codice;
        } else if (object instanceof String) {
            codice_n = (String) object;
        } else {
            return false;
        }
        if ((this.codice == null && codice_n != null) || (this.codice != null && !this.codice.equals(codice_n))) {
            return false;
        }
        return true;
    }

}
