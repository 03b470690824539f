// Stand-in for the host's API: the string and number properties kept on a piece of content.
package com.atlassian.confluence.content;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentProperties {
    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    public String getStringProperty(String key) {
        Object value = properties.get(key);
        return value == null ? null : value.toString();
    }

    public void setStringProperty(String key, String value) {
        if (value == null) properties.remove(key);
        else properties.put(key, value);
    }

    public long getLongProperty(String key, long defaultValue) {
        Object value = properties.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public void setLongProperty(String key, long value) {
        properties.put(key, value);
    }
}
