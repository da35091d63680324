/*
 * Holds one string that toString returns unchanged, so a list shows exactly that text; equality
 * and hashing depend only on that string.
 */
package vin.Class;

public class Anno {
    private String anno;

    @Override
    public String toString() {
        return anno;
    }

    public Anno(String anno) {
        this.anno = anno;
    }

    public String getAnno() {
        return anno;
    }

    public void setAnno(String anno) {
        this.anno = anno;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (anno != null ? anno.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Another Anno or a plain String supplies the text to compare; any other type, or null, is
        // unequal, and two null values count as equal.
        String codice_n = "";
        if (object instanceof Anno) {
            codice_n = ((Anno) object).anno;
        } else if (object instanceof String) {
            codice_n = (String) object;
        } else {
            return false;
        }
        if ((this.anno == null && codice_n != null) || (this.anno != null && !this.anno.equals(codice_n))) {
            return false;
        }
        return true;
    }
}
