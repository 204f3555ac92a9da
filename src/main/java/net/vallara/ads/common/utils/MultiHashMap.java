package net.vallara.ads.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A HashMap from each key to a list of values.
 */
public class MultiHashMap<K, V> extends HashMap<K, List<V>> {

    /**
     * Appends value to the key's list, which is made on first use, and returns the list's new size.
     */
    public int putToList(K key, V value) {
        List<V> list = get(key);
        if (list == null) {
            list = new ArrayList<>();
            put(key, list);
        }
        list.add(value);
        return list.size();
    }
}
