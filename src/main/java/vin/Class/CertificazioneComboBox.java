/*
 * Holds three strings for one combo box entry. toString joins num_prot, entecert and data_ido with
 * single spaces, for example "P1 E1 D1".
 */
package vin.Class;

public class CertificazioneComboBox {

    private String num_prot;
    private String entecert;
    private String data_ido;

    @Override
    public String toString() {
        return num_prot + " " + entecert + " " + data_ido;
    }

    /**
     * Arguments come as num_prot, data_ido, entecert, not in display order. getCodice returns
     * num_prot and getDescrizione returns data_ido.
     */
    public CertificazioneComboBox(String num_prot, String data_ido, String entecert) {
        this.num_prot = num_prot;
        this.data_ido = data_ido;
        this.entecert = entecert;
    }

    public String getCodice() {
        return num_prot;
    }

    public void setCodice(String num_prot) {
        this.num_prot = num_prot;
    }

    public String getDescrizione() {
        return data_ido;
    }

    public void setDescrizione(String data_ido) {
        this.data_ido = data_ido;
    }

    public String getEntecert() {
        return entecert;
    }

    public void setEntecert(String entecert) {
        this.entecert = entecert;
    }
}
