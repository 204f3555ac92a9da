/*
 * Walks a JSONObject recursively: objects become LinkedHashMaps, arrays become ArrayLists, and
 * other values pass through as the JSON library gives them.
 */
package net.vallara.ads.common.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns JSON into nested maps and lists of plain values, in key order. JSON nulls are left out,
 * as AcbJsonParser does.
 */
public class AcbConvertor {

    /**
     * Null when the text is not a JSON object.
     */
    public static Map<String, Object> convertToMap(String json) {
        try {
            return convertToMap(new JSONObject(json));
        } catch (Exception e) {
            // Any exception while parsing, including one from null text, gives null.
            return null;
        }
    }

    public static Map<String, Object> convertToMap(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt returns JSONObject.NULL for a JSON null, which convert turns into null, so the
            // key is skipped.
            Object value = convert(json.opt(key));
            if (value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    private static Object convert(Object value) {
        if (value instanceof JSONObject) {
            return convertToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Object item = convert(array.opt(i));
                // Dropping nulls shifts the later items: [1, null, 2] becomes [1, 2].
                if (item != null) {
                    list.add(item);
                }
            }
            return list;
        }
        // Numbers, strings and booleans come back unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
