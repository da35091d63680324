/*
 * Parses a server reply string into a JSON array, throwing JSONException when the text is not one.
 */
package vin.Uility;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads the server's replies: each one is a JSON array of row objects.
 */
public class JsonUtils {

    public JSONArray strJsonToJSONArray(String strJson) throws JSONException {
        return new JSONArray(strJson);
    }
}
