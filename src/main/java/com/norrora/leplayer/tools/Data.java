package com.norrora.leplayer.tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extended JSONObject with methods for getting primitive types if there is no necessary field in JSONObject.
 * If there is no necessary field in JSONObject methods return {@code def} value.
 */
public class Data extends JSONObject {

    /**
     * Constructor.
     *
     * @param data Must begin with '{' and end with '}'.
     * @see JSONObject#JSONObject(String)
     */
    public Data(String data) throws JSONException {
        super(data);
    }

    /**
     * Returns the value mapped by {@code name} if it exists or {@code def} value if there is no such mapping.
     *
     * @param name Name of necessary value.
     * @param def  Default value if there is no {@code name} key in the map.
     * @return The value mapped by {@code name} or default value if no such mapping.
     * @see JSONObject#getInt(String)
     */
    public int getInt(String name, int def) throws JSONException {
        // A key that is present but holds JSON null or a non-number still throws JSONException;
        // def is used only when the key is missing.
        return has(name) ? super.getInt(name) : def;
    }

    /**
     * Returns the value mapped by {@code name} if it exists or {@code def} value if there is no such mapping.
     *
     * @param name Name of necessary value.
     * @param def  Default value if there is no {@code name} key in the map.
     * @return The value mapped by {@code name} or default value if no such mapping.
     * @see JSONObject#getLong(String)
     */
    public long getLong(String name, long def) throws JSONException {
        return has(name) ? super.getLong(name) : def;
    }

    /**
     * Returns the value mapped by {@code name} if it exists or {@code def} value if there is no such mapping.
     *
     * @param name Name of necessary value.
     * @param def  Default value if there is no {@code name} key in the map.
     * @return The value mapped by {@code name} or default value if no such mapping.
     * @see JSONObject#getDouble(String)
     */
    public float getFloat(String name, float def) throws JSONException {
        // The value is read as a double and narrowed to float, so precision beyond float is lost.
        return has(name) ? (float) getDouble(name) : def;
    }

    /**
     * Returns the value mapped by {@code name} if it exists or {@code def} value if there is no such mapping.
     *
     * @param name Name of necessary value.
     * @param def  Default value if there is no {@code name} key in the map.
     * @return The value mapped by {@code name} or default value if no such mapping.
     * @see JSONObject#getBoolean(String)
     */
    public boolean getBoolean(String name, boolean def) throws JSONException {
        return has(name) ? super.getBoolean(name) : def;
    }

    /**
     * Returns the value mapped by {@code name} if it exists or {@code def} value if there is no such mapping.
     *
     * @param name Name of necessary value.
     * @param def  Default value if there is no {@code name} key in the map.
     * @return The value mapped by {@code name} or default value if no such mapping.
     * @see JSONObject#getString(String)
     */
    public String getString(String name, String def) throws JSONException {
        // A present key is converted to a string by JSONObject, so numbers come back as their text
        // form; def is returned only when the key is missing.
        return has(name) ? super.getString(name) : def;
    }
}
