/*
 * Item type for the SIAN sub-zone combo box. toString gives the shown "code description" text, and
 * equals and hashCode use the code only, so the wine description and the sub-zone type never
 * affect matching.
 */
package vin.Class;

/**
 * SIAN sub-zone (sian_t_sottozone) for the sub-zone combo box. Equal to another sub-zone or to a
 * String with the same code, so that select(code) finds the item.
 */
public class Combobox_SIAN_Sottozone {
private String codice;
private String descrizione;
private String descrizione_vino;
private String tipo_sottozona;

    @Override
    public String toString() {
        return codice+" "+descrizione;
    }
public Combobox_SIAN_Sottozone(String codice,String descrizione,String descrizione_vino,String tipo_sottozona){
    this.codice=codice;
    this.descrizione=descrizione;
    this.descrizione_vino=descrizione_vino;
    this.tipo_sottozona=tipo_sottozona;
    }
public String getCodice(){
    return codice;
    }

@Override
    public int hashCode() {
        // The hash is that of the code alone, or 0 when the code is null, which matches equals.
        return codice != null ? codice.hashCode() : 0;
    }
@Override
    public boolean equals(Object object) {
        String codice_n;
        if (object instanceof Combobox_SIAN_Sottozone) {
            codice_n = ((Combobox_SIAN_Sottozone) object).codice;
        } else if (object instanceof String) {
            codice_n = (String) object;
        } else {
            return false;
        }
        // A null code matches only a null code; any other code must be equal by String.equals.
        return codice == null ? codice_n == null : codice.equals(codice_n);
    }
}
