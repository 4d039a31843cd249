/*
 * Copies a map into one whose keys are stored upper-cased, then wraps that copy so that lookups,
 * puts and removes upper-case their key before reaching it. Key sets, entries and values come
 * straight from the copy, so callers see the upper-case keys rather than their original spelling.
 */
package com.evlalia.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CollectionsUtils {
    public static Map toCaseInsensativeMap(Map sensitiveMap) {
        Set keys = sensitiveMap.keySet();
        Map insensitiveMap = new HashMap(keys.size());
        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            Object value = sensitiveMap.get(key);

            // Keys that differ only by case collapse to one entry, and the value met last in the
            // source map's iteration order wins. For example, {"Id"=1} becomes {"ID"=1}.
            String keyStr = key.toString().toUpperCase();
            insensitiveMap.put(keyStr, value);
        }
        return new CaseInsensitiveMap(insensitiveMap);
    }

    private static class CaseInsensitiveMap implements Map {
        private final Map delegate;

        public CaseInsensitiveMap(Map sensitiveMap) {
            this.delegate = sensitiveMap;
        }

        public int size() {
            return delegate.size();
        }

        public void clear() {
            delegate.clear();
        }

        public boolean isEmpty() {
            return delegate.isEmpty();
        }

        public boolean containsKey(Object key) {
            return delegate.containsKey(getCaseInsensitiveKey(key));
        }

        public boolean containsValue(Object value) {
            return delegate.containsValue(value);
        }

        public Collection values() {
            return delegate.values();
        }

        public void putAll(Map map) {
        }

        public Set entrySet() {
            return delegate.entrySet();
        }

        public Set keySet() {
            return delegate.keySet();
        }

        public Object get(Object key) {
            return delegate.get(getCaseInsensitiveKey(key));
        }

        public Object remove(Object key) {
            return delegate.remove(getCaseInsensitiveKey(key));
        }

        public Object put(Object key, Object value) {
            return delegate.put(getCaseInsensitiveKey(key), value);
        }

        /**
         * A null key passes through as null. Any other key becomes its toString() in upper case,
         * so get("id") and get("ID") both look up "ID".
         */
        private Object getCaseInsensitiveKey(Object key) {
            return key != null ? key.toString().toUpperCase() : key;
        }
    }
}
