/*
 * Value object holding a code, a certifying body and a description, printed as those three
 * separated by spaces. Equality and hash use the code only, and an instance also equals a String
 * holding its code.
 */
package vin.Class;

public class IdoneitaImbSfuso {
private String codice;
private String entecert;
private String descrizione;

  
    
    @Override
    public String toString() {  
        return codice+" "+entecert+" "+descrizione ;      
    }
/**
 * Arguments come in the order code, description, body, unlike the order used by toString.
 */
public IdoneitaImbSfuso(String codice,String descrizione,String entecert){
    this.codice=codice;
    this.descrizione=descrizione;
    this.entecert=entecert;
    }
public String getCodice(){
    return codice;
    }
public void setCodice(String codice){
    this.codice=codice;
    }
public String getDescrizione(){
    return descrizione;
    }
public void setDescrizione(String descrizione){
    this.descrizione=descrizione;
    }
public String getEntecert(){
    return this.entecert;
    }
public void setEntecert(String entecert){
    this.entecert=entecert;
    }

/**
 * Depends only on codice, matching equals between instances; a null codice hashes to 0.
 */
@Override
    public int hashCode() {
        int hash = 0;
        hash += (codice != null ? codice.hashCode() : 0);
        return hash;
    }
@Override
    public boolean equals(Object object) {
        String codice_n="";
   
    
        // Comparing with a String lets a list of these be searched by code;
        // String.equals(instance) in the other direction stays false.
        if (object instanceof IdoneitaImbSfuso) {
            codice_n = ((IdoneitaImbSfuso) object).codice;
            
        }
        else if (object instanceof String) {
            codice_n = (String) object ;
                  }
        
        else {
            // A null argument lands here, since instanceof is false for null.
            return false;
        }
        
        // Two null codes count as equal; a null code never equals a non-null one.
        if ((this.codice == null && codice_n != null) || (this.codice != null && !this.codice.equals(codice_n))) {
            return false;
        }
        return true;
    }
   

}
