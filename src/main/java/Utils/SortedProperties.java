package Utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Properties that are written in key order, so a settings file keeps a stable layout.
 */
public class SortedProperties extends java.util.Properties {
    private static final long serialVersionUID = 1L;

    @Override
    public synchronized Enumeration<Object> keys() {
        // TreeSet needs keys that compare with each other; a non-String key among String ones
        // throws ClassCastException.
        return Collections.enumeration(new TreeSet<Object>(super.keySet()));
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        // Built from the super class's entries: a TreeMap copied from this would call back here.
        TreeMap<Object, Object> sorted = new TreeMap<Object, Object>();
        for (Map.Entry<Object, Object> entry : super.entrySet())
            sorted.put(entry.getKey(), entry.getValue());
        // Sorting both keys() and entrySet() lets a writer walking either one see key order. The
        // copy is read-only: changes through it would not reach this store.
        return Collections.unmodifiableSet(new LinkedHashSet<Map.Entry<Object, Object>>(sorted.entrySet()));
    }

    /**
     * Replaces this store's content with a copy of the other's.
     */
    public synchronized void copyFrom(SortedProperties other) {
        // Holding the lock across both steps keeps other synchronized calls on this store from
        // seeing it empty in between.
        clear();
        putAll(other);
    }
}
