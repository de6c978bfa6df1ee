/*
 * A string key-value bag backed by a HashMap. It is filled with put or by copying an optional map,
 * read back by key, and printed as one "key=value" line per entry.
 */
package com.game.sdk.data;

import java.util.HashMap;
import java.util.Map;

/**
 * 键值参数集合
 */
public class UParams {
    private Map<String, String> values;

    public UParams() {
        super();
        values = new HashMap<String, String>();
    }

    /**
     * A null map gives an empty bag. Entries are copied into this object's own HashMap, so later
     * changes to data do not show here.
     */
    public UParams(Map<String, String> data) {
        this();
        if (data != null) {
            for (String key : data.keySet()) {
                put(key, data.get(key));
            }
        }
    }


    public void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public String getString(String key) {
        if (values.containsKey(key))
            return values.get(key);
        return null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (String key : values.keySet()) {
            builder.append(key);
            builder.append("=");
            builder.append(values.get(key));
            builder.append("\n");
        }
        // Line order follows HashMap iteration, which is not guaranteed to match insertion order.
        return builder.toString();
    }
}
