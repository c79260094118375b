/*
 * Maps string keys to string values in a HashMap. Null keys are ignored on write and return null
 * on read; null values are stored as given.
 */
package com.braredex.invitt;

import java.util.Collection;
import java.util.HashMap;

public class StringProperties {
    private HashMap map = new HashMap();

    public StringProperties() {
    }

    public void setProperty(String key, String value) {
        if (key != null)
            map.put(key, value);
    }

    public String getProperty(String key) {
        if (key != null)
            return (String) map.get(key);
        else
            return null;
    }

    /**
     * The returned set is the map's live key view, so later setProperty calls show up in it.
     */
    public Collection getAllPropertyKeys() {
        return map.keySet();
    }
}
