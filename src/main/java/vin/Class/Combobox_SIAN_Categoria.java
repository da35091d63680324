/*
 * Item type for the SIAN category combo boxes. toString gives the shown "code description" text,
 * getUnita gives the unit of measure, and equals and hashCode use the code only.
 */
package vin.Class;

/**
 * SIAN product category (sian_t_categoria) for the category combo boxes: code, description and
 * unit of measure. Equal to another category or to a String with the same code, so that
 * select(code) finds the item.
 */
public class Combobox_SIAN_Categoria {
private String codice;
private String descrizione;
private String unita_di_misura;

    @Override
    public String toString() {
        return codice+" "+descrizione;
    }
public Combobox_SIAN_Categoria(String codice,String descrizione,String unita_di_misura){
    this.codice=codice;
    this.descrizione=descrizione;
    this.unita_di_misura=unita_di_misura;
    }
public String getCodice(){
    return codice;
    }
public String getUnita(){
    return unita_di_misura;
    }

@Override
    public int hashCode() {
        // The hash is that of the code alone, or 0 when the code is null, which matches equals.
        return codice != null ? codice.hashCode() : 0;
    }
@Override
    public boolean equals(Object object) {
        String codice_n;
        if (object instanceof Combobox_SIAN_Categoria) {
            codice_n = ((Combobox_SIAN_Categoria) object).codice;
        } else if (object instanceof String) {
            codice_n = (String) object;
        } else {
            return false;
        }
        // A null code matches only a null code. Description and unit never take part, so two
        // categories with the same code are equal.
        return codice == null ? codice_n == null : codice.equals(codice_n);
    }
}
