// Stand-in for the Paper server API, not the real one: only the members LilsDeferred calls.
package org.bukkit.configuration.file;

import java.util.Map;

/**
 * Settings read by dotted path: "database.file" is the key "file" inside the section "database".
 */
public abstract class FileConfiguration {

    private final Map<?, ?> root;

    protected FileConfiguration(Map<?, ?> root) {
        this.root = root;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String defaultValue) {
        Object value = get(path);
        return value == null ? defaultValue : value.toString();
    }

    public int getInt(String path, int defaultValue) {
        return get(path) instanceof Number number ? number.intValue() : defaultValue;
    }

    public long getLong(String path, long defaultValue) {
        return get(path) instanceof Number number ? number.longValue() : defaultValue;
    }

    private Object get(String path) {
        Object value = root;

        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) {
                return null;
            }

            value = section.get(key);
        }

        return value;
    }
}
