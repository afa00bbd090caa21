package org.renranex.dbeaver.model.preferences;

import java.util.Map;

// A preference store over a map, as the caller of the library would hand in, for the example and tests.
public record MapPreferenceStore(Map<String, String> values) implements DBPPreferenceStore {
    public String getString(String name) {
        return values.get(name);
    }

    public void setValue(String name, String value) {
        values.put(name, value);
    }

    public void setToDefault(String name) {
        values.remove(name);
    }
}
