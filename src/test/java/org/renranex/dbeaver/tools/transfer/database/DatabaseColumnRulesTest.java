package org.renranex.dbeaver.tools.transfer.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.renranex.dbeaver.model.preferences.MapPreferenceStore;

class DatabaseColumnRulesTest {
    private final Map<String, String> values = new HashMap<>();
    private final MapPreferenceStore store = new MapPreferenceStore(values);

    @Test
    void savedRulesReadBackEqual() {
        DatabaseColumnRules rules = new DatabaseColumnRules(true, Map.of("id", "user_id"));
        rules.writeDefaults(store);
        assertEquals(rules, DatabaseColumnRules.readDefaults(store));
    }

    @Test
    void savingEmptyRulesResetsThePreference() {
        new DatabaseColumnRules(true, Map.of("id", "user_id")).writeDefaults(store);
        new DatabaseColumnRules(false, new HashMap<>()).writeDefaults(store);
        assertTrue(values.isEmpty());
    }

    @Test
    void unsetOrMalformedPreferenceReadsAsEmpty() {
        assertSame(DatabaseColumnRules.EMPTY, DatabaseColumnRules.readDefaults(store));
        values.put("database.columnMappingRules", "{\"skipMissing\": ");
        assertSame(DatabaseColumnRules.EMPTY, DatabaseColumnRules.readDefaults(store));
    }

    @Test
    void settingsKeepOnlyNonEmptyStringRenamesAndSkipMissingDefaultsToFalse() {
        Map<String, Object> renames = new LinkedHashMap<>();
        renames.put("a", "b");
        renames.put("c", "");
        renames.put("", "x");
        renames.put("d", 1.0);
        assertEquals(new DatabaseColumnRules(false, Map.of("a", "b")), DatabaseColumnRules.fromSettings(Map.of("renames", renames)));
    }
}
