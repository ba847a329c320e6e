/*
 * Holds one remote table row as stored JSON text, plus a map of field values to send. getInt and
 * getString parse that text again on every call, and loadFromJson fills it from a response whose
 * object array holds the row first.
 */
package com.brabenia.streampat.helpers;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteObject implements Serializable {

    private String objectId;
    protected String json;
    private String tableName;
    /**
     * Package-visible so subclasses in this package can collect outgoing values.
     */
    HashMap<String, String> fields = new HashMap<>();

    public RemoteObject(String tableName) {
        this.tableName = tableName;
    }

    private JSONObject parseJson() {
        return AppUtils.parseJsonObject(json);
    }

    /**
     * Returns 0 for a missing field, a value that is not a number, or a NullPointerException.
     */
    public int getInt(String field) {
        int value = 0;
        try {
            value = Integer.parseInt(parseJson().getString(field));
        } catch (JSONException | NumberFormatException | NullPointerException e) {
            e.printStackTrace();
        }
        return value;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * Returns an empty string when the lookup throws JSONException, but the text "null" when it
     * throws NullPointerException.
     */
    public String getString(String field) {
        String value = "";
        try {
            value = parseJson().getString(field);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            value = "null";
        }
        return value;
    }

    protected void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * json is set before the id is read, so a row without an id keeps the new JSON but the old
     * objectId. A JSONException before that point leaves both unchanged.
     */
    public void loadFromJson(String json) {
        try {
            this.json = AppUtils.parseJsonObject(json).getJSONArray("object")
                    .getJSONObject(0).toString();
            setObjectId(parseJson().getString("id"));
        } catch (JSONException e) {

        }
    }
}
