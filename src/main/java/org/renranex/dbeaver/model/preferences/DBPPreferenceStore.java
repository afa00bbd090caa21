/*
 * A string preference store; the caller of this library hands in its implementation.
 */
package org.renranex.dbeaver.model.preferences;

public interface DBPPreferenceStore {
    String getString(String name);

    void setValue(String name, String value);

    void setToDefault(String name);
}
