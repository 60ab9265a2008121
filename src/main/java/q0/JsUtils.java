package q0;

import org.json.JSONObject;

public abstract class JsUtils {
    /** The script that calls the page's function named callback with data as its argument. */
    public static String createJsForCallback(String callback, JSONObject data) {
        // For example, "cb" with {"n":1} gives cb({"n":1}); using the JSONObject's compact
        // toString().
        return callback + "(" + data + ");";
    }
}
