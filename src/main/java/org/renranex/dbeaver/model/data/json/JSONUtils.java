/*
 * Shared Gson instance and helpers for reading JSON settings maps.
 */
package org.renranex.dbeaver.model.data.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.util.Map;

public final class JSONUtils {
    public static final Gson GSON = new Gson();

    private JSONUtils() {
    }

    // Reads a JSON object; malformed text throws Gson's JsonParseException.
    public static Map<String, Object> parseMap(Gson gson, Reader reader) {
        return gson.fromJson(reader, new TypeToken<Map<String, Object>>() { }.getType());
    }

    public static boolean getBoolean(Map<String, Object> map, String name, boolean defaultValue) {
        return map.get(name) instanceof Boolean value ? value : defaultValue;
    }
}
