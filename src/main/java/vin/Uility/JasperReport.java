/*
 * Builds the JSON text of a report request: a testata array with one object holding the template
 * name and file type, and a corpo array of key/value pairs.
 */
package vin.Uility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JasperReport {

    public String JSONjr(String str, List<String> lstCampi, List<String> lstValCampi, int param) throws JSONException {

        String ret = "";
        JSONObject objTestata = new JSONObject();
        objTestata.put("nomeFileJRXML", str);
        objTestata.put("tipoFile", param);
        
        JSONArray arrayTestata = new JSONArray();
        arrayTestata.put(objTestata);

    
       JSONArray arrayCorpo = new JSONArray();
       
       
       // Pairs entries by index, so lstValCampi must be at least as long as lstCampi. For example,
       // fields [a,b] with values [1,2] give [{key:a,value:1},{key:b,value:2}], and an empty field
       // list gives an empty corpo.
       for(int i=0;i<lstCampi.size();i++){
            JSONObject objCorpo = new JSONObject();
            objCorpo.put("key", lstCampi.get(i));
            objCorpo.put("value", lstValCampi.get(i));
             arrayCorpo.put(objCorpo);
       }
 

        JSONObject mainObj = new JSONObject();
        mainObj.put("testata", arrayTestata);
        mainObj.put("corpo", arrayCorpo);
        
        ret = mainObj.toString();

        return ret;
    }

}
