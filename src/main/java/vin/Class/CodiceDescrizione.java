/*
 * Value object pairing a code with a description, used as the item type of choice lists and table
 * cells. toString supplies the displayed text, while equals and hashCode look only at the code
 * field, so the description can change or be missing without affecting lookups.
 */
package vin.Class;

/**
 * Holds a code/description pair; equality and hash depend only on the code, so two items with the
 * same code and different descriptions are treated as one.
 */
public class CodiceDescrizione {

    /**
     * Identity rests on this code, and setCodice changes the hash, so an item should not be
     * re-coded while it sits in a hash-based collection.
     */
    private String codiced;
    private String descrizione;

    @Override
    public java.lang.String toString() {
        // The description is what combo boxes and lists display; an item with none (e.g. a lot) shows its code.
        return this.descrizione == null || this.descrizione.isEmpty() ? this.codiced : this.descrizione;
    }

    public CodiceDescrizione(String codice, String descrizione) {
        this.codiced = codice;
        this.descrizione = descrizione;
    }

    public java.lang.String getCodice() {
        return codiced;
    }

    public void setCodice(java.lang.String codice) {
        this.codiced = codice;
    }

    public java.lang.String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(java.lang.String descrizione) {
        this.descrizione = descrizione;
    }

    @Override
    public int hashCode() {
        // The hash is the code's hash, or 0 for a null code, which matches equals since that also
        // compares the code alone.
        int hash = 0;
        hash += (codiced != null ? codiced.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        //Se quello che arriva è un altro oggetto...
        String codice_n = "";

        // A plain String is also accepted as equal when it matches the code; the reverse call on
        // the String is never equal, so equals is not symmetric.
        if (object instanceof CodiceDescrizione) {
            // For example, an item with code "01" equals another item with code "01" whatever
            // their descriptions, and it also equals the String "01".
            codice_n = ((CodiceDescrizione) object).codiced;
        } else if (object instanceof String) {
            codice_n = (String) object;
        } else {
            return false;
        }

        // Two null codes compare equal; a null code against any non-null code does not.
        if ((this.codiced == null && codice_n != null) || (this.codiced != null && !this.codiced.equals(codice_n))) {
            return false;
        }
        return true;
    }

}
