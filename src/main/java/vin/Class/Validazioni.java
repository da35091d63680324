/*
 * Reports which map entries hold a blank or zero value.
 */
package vin.Class;

import java.util.Iterator;
import java.util.Map;

public class Validazioni {

    public String[] CampiObbligatori(Map<String, String> campoevalore) {

        String[] nomecampiobbligatori = new String[campoevalore.size() + 1];

        int i = 0;

        Iterator it = campoevalore.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();

            // Slot i matches the i-th entry in iteration order; other slots and the extra last one
            // stay null, so {a:"", b:"5"} gives [a, null, null].
            if (pair.getValue().toString().trim().equals("") || pair.getValue().toString().trim().equals("0")) {
                nomecampiobbligatori[i] = pair.getKey().toString();
            }
            i++;

        }
        return nomecampiobbligatori;
    }

}
