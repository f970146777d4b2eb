// Stand-in for the deploy server commons library's SortedProperties: Properties whose store()
// writes the keys in sorted order (Java 8 store() walks keys(), later JDKs walk entrySet()).
package com.urbancode.commons.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SortedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private static final Comparator<Object> BY_TEXT = new Comparator<Object>() {
        @Override
        public int compare(Object a, Object b) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    };

    @Override
    public synchronized Enumeration<Object> keys() {
        List<Object> keys = new ArrayList<Object>(super.keySet());
        Collections.sort(keys, BY_TEXT);
        return Collections.enumeration(keys);
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        final Set<Map.Entry<Object, Object>> live = super.entrySet();
        return new AbstractSet<Map.Entry<Object, Object>>() {
            @Override
            public Iterator<Map.Entry<Object, Object>> iterator() {
                List<Map.Entry<Object, Object>> entries;
                synchronized (SortedProperties.this) {
                    entries = new ArrayList<Map.Entry<Object, Object>>(live);
                }
                Collections.sort(entries, new Comparator<Map.Entry<Object, Object>>() {
                    @Override
                    public int compare(Map.Entry<Object, Object> a, Map.Entry<Object, Object> b) {
                        return BY_TEXT.compare(a.getKey(), b.getKey());
                    }
                });
                return Collections.unmodifiableList(entries).iterator();
            }

            @Override
            public int size() {
                return SortedProperties.this.size();
            }
        };
    }
}
