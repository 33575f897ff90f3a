/*
 * Stores string settings in a private SharedPreferences file and wraps every outcome in
 * NgmDBAdapter's result objects. A single read or write gives a simple result holding the value, a
 * removal or a batch gives an OK result, and a failure gives a message result. Writes use commit,
 * which waits for the write to finish and reports whether it succeeded, so a failed write reaches
 * the caller as a message.
 */
package accenture.cas.ngm.plugins.dba;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings kept by the app itself in its SharedPreferences, outside the web view's storage.
 */
public class CasNGMNativeStorageAdapter {

    private static final String PREFERENCES_NAME = "CasNGMNativeStorage";

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public JSONObject setSettingInNativeStorage(String key, String value, Context context, Activity activity) {
        // commit returns false when the write fails, and the message then names the key.
        if (!getPreferences(context).edit().putString(key, value).commit()) {
            return NgmDBAdapter.createMessageResult("Cannot store the setting " + key);
        }
        return NgmDBAdapter.createSimpleResult(value);
    }

    public JSONObject getSettingFromNativeStorage(String key, Context context, Activity activity) {
        SharedPreferences preferences = getPreferences(context);
        // The contains check separates a missing key from a stored value, because getString needs
        // a default here.
        if (!preferences.contains(key)) {
            return NgmDBAdapter.createMessageResult("Setting not found: " + key);
        }
        return NgmDBAdapter.createSimpleResult(preferences.getString(key, null));
    }

    public JSONObject removeSettingFromNativeStorage(String key, Context context, Activity activity) {
        // Removing a key that was never stored still commits and answers OK.
        if (!getPreferences(context).edit().remove(key).commit()) {
            return NgmDBAdapter.createMessageResult("Cannot remove the setting " + key);
        }
        return NgmDBAdapter.createOKResult();
    }

    /**
     * @param jsonObj a JSON object text of the keys and values to store
     */
    public JSONObject batchSetSettingInNativeStorage(String jsonObj, Context context, Activity activity) {
        try {
            JSONObject settings = new JSONObject(jsonObj);
            // All values go into one editor with one commit. A JSON error in any value returns
            // before the commit, so nothing from the batch is stored.
            SharedPreferences.Editor editor = getPreferences(context).edit();
            Iterator<String> keys = settings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                editor.putString(key, settings.getString(key));
            }
            if (!editor.commit()) {
                return NgmDBAdapter.createMessageResult("Cannot store the settings.");
            }
            JSONObject result = NgmDBAdapter.createOKResult();
            // The reply echoes the parsed input under results; it does not re-read the stored
            // values.
            result.put("results", settings);
            return result;
        } catch (JSONException e) {
            return NgmDBAdapter.createMessageResult("Invalid settings: " + e.getMessage());
        }
    }

    /**
     * @param jsonObj a JSON array text of keys, or a JSON object text whose keys are read
     * @return the stored values by key; keys that are not stored are left out
     */
    public JSONObject batchGetSettingFromNativeStorage(String jsonObj, Context context, Activity activity) {
        try {
            JSONArray keys;
            // A leading "[" selects the array form. Otherwise the object's keys are used, and
            // names() returns null for an empty object, hence the fallback to an empty array. For
            // example, ["a","b"] and {"a":0,"b":0} both read keys a and b.
            if (jsonObj.trim().startsWith("[")) {
                keys = new JSONArray(jsonObj);
            } else {
                keys = new JSONObject(jsonObj).names();
                if (keys == null) {
                    keys = new JSONArray();
                }
            }
            SharedPreferences preferences = getPreferences(context);
            JSONObject values = new JSONObject();
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                // Keys that are not stored are skipped. With only a stored, ["a","x"] yields
                // results {"a":value}.
                if (preferences.contains(key)) {
                    values.put(key, preferences.getString(key, null));
                }
            }
            JSONObject result = NgmDBAdapter.createOKResult();
            result.put("results", values);
            return result;
        } catch (JSONException e) {
            return NgmDBAdapter.createMessageResult("Invalid settings: " + e.getMessage());
        }
    }
}
