/*
 * Holds database transfer column-mapping rules, a skip-missing flag and a source-to-target rename
 * map, and converts them to and from settings maps and a JSON preference. readDefaults parses the
 * stored JSON through fromSettings, and writeDefaults stores the toSettings output or resets the
 * preference when the rules equal EMPTY.
 */
package org.renranex.dbeaver.tools.transfer.database;

import com.google.gson.JsonParseException;

import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.renranex.dbeaver.Log;
import org.renranex.dbeaver.model.data.json.JSONUtils;
import org.renranex.dbeaver.model.preferences.DBPPreferenceStore;

public record DatabaseColumnRules(boolean skipMissing, Map<String, String> renames) {
    public static final DatabaseColumnRules EMPTY = new DatabaseColumnRules(false, Map.of());

    private static final String PREF_DEFAULT_RULES = "database.columnMappingRules";
    private static final Log log = Log.getLog(DatabaseColumnRules.class);

    public DatabaseColumnRules {
        // Copies renames into an insertion-ordered unmodifiable map, so later changes to the
        // caller's map don't show through and the order is kept in the JSON output.
        renames = Collections.unmodifiableMap(new LinkedHashMap<>(renames));
    }

    static DatabaseColumnRules fromSettings(Map<String, Object> settings) {
        Map<String, String> renames = new LinkedHashMap<>();

        // Drops entries whose key or value isn't a non-empty string, so {a: b, c: "", d: 1} keeps
        // only a -> b, and a missing renames key gives an empty map.
        if (settings.get("renames") instanceof Map<?, ?> map) {
            map.forEach((source, target) -> {
                if (source instanceof String sourceName && target instanceof String targetName) {
                    if (!sourceName.isEmpty() && !targetName.isEmpty()) {
                        renames.put(sourceName, targetName);
                    }
                }
            });
        }

        return new DatabaseColumnRules(JSONUtils.getBoolean(settings, "skipMissing", false), renames);
    }

    Map<String, Object> toSettings() {
        return Map.of("skipMissing", skipMissing, "renames", renames);
    }

    public static DatabaseColumnRules readDefaults(DBPPreferenceStore store) {
        String settings = store.getString(PREF_DEFAULT_RULES);
        if (settings == null || settings.isEmpty()) {
            return EMPTY;
        }
        try {
            return fromSettings(JSONUtils.parseMap(JSONUtils.GSON, new StringReader(settings)));
        } catch (JsonParseException e) {
            log.warn("Cannot read default column mapping rules", e);
            return EMPTY;
        }
    }

    public void writeDefaults(DBPPreferenceStore store) {
        // Record equality compares the flag and the map contents, so any instance with skipMissing
        // false and no renames resets the preference instead of storing JSON.
        if (this.equals(EMPTY)) {
            store.setToDefault(PREF_DEFAULT_RULES);
        } else {
            store.setValue(PREF_DEFAULT_RULES, JSONUtils.GSON.toJson(toSettings()));
        }
    }
}
