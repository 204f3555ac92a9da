package net.vallara.ads.common.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Reads values from nested maps by a key path, one key per level. A null map, a missing key or a
 * step that is not a map all count as "no value".
 * The get readers are strict: with no value, getInteger, getFloat and getBoolean throw and the
 * others return null; a value of another type throws. The opt readers never throw and return the
 * default for no value or a value of another type.
 */
public class AcbMapUtils {

    private static Object find(Map<String, ?> map, String... path) {
        Object value = map;
        for (String key : path) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    private static Object require(Map<String, ?> map, String... path) {
        Object value = find(map, path);
        if (value == null) {
            throw new IllegalArgumentException("No value for " + Arrays.toString(path));
        }
        return value;
    }

    public static boolean exists(Map<String, ?> map, String... path) {
        return find(map, path) != null;
    }

    public static int getInteger(Map<String, ?> map, String... path) {
        return ((Number) require(map, path)).intValue();
    }

    public static float getFloat(Map<String, ?> map, String... path) {
        return ((Number) require(map, path)).floatValue();
    }

    public static boolean getBoolean(Map<String, ?> map, String... path) {
        return (Boolean) require(map, path);
    }

    public static String getString(Map<String, ?> map, String... path) {
        return (String) find(map, path);
    }

    public static Date getDate(Map<String, ?> map, String... path) {
        return (Date) find(map, path);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(Map<String, ?> map, String... path) {
        return (List<T>) find(map, path);
    }

    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> getMap(Map<String, ?> map, String... path) {
        return (Map<String, T>) find(map, path);
    }

    public static int optInteger(Map<String, ?> map, int defaultValue, String... path) {
        Object value = find(map, path);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static float optFloat(Map<String, ?> map, float defaultValue, String... path) {
        Object value = find(map, path);
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    public static boolean optBoolean(Map<String, ?> map, boolean defaultValue, String... path) {
        Object value = find(map, path);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * A number or boolean value is given as its text.
     */
    public static String optString(Map<String, ?> map, String defaultValue, String... path) {
        Object value = find(map, path);
        return value == null || value instanceof Map || value instanceof List ? defaultValue : value.toString();
    }

    public static Date optDate(Map<String, ?> map, Date defaultValue, String... path) {
        Object value = find(map, path);
        return value instanceof Date ? (Date) value : defaultValue;
    }
}
