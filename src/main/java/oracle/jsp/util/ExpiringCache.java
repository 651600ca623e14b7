/*
 * Maps keys to values, with each value stamped with the time it was stored. get and put read and
 * replace entries, and groom drops every entry whose age has reached the limit. All three lock the
 * same instance, so a groom never overlaps a read or write.
 */
package oracle.jsp.util;

import java.util.HashMap;
import java.util.Iterator;

// This class implements a simple map that holds its values strongly until they are groomed away
// once they are X milliseconds old. Its methods are synchronized, as groom() runs on another thread.
class ExpiringCache<K, V> {
    private final int millisToWaitBeforeDeletion;
    private final HashMap<K, Entry<V>> map = new HashMap<K, Entry<V>>();

    ExpiringCache(int millisToWaitBeforeDeletion) {
        this.millisToWaitBeforeDeletion = millisToWaitBeforeDeletion;
    }

    synchronized V get(K key) {
        Entry<V> entry = map.get(key);
        // A missing key and a stored null value both give null.
        return entry == null ? null : entry.value;
    }

    synchronized void put(K key, V value) {
        // Each put creates a new Entry, so putting an existing key again restarts its age.
        map.put(key, new Entry<V>(value));
    }

    // Removes every entry stored millisToWaitBeforeDeletion or more milliseconds ago
    synchronized void groom() {
        long now = System.currentTimeMillis();
        for (Iterator<Entry<V>> it = map.values().iterator(); it.hasNext(); ) {
            // With a limit of 500, an entry stored at time 1000 is removed by any groom at 1500 or
            // later. With a limit of 0, every groom empties the map.
            if (now - it.next().storedAt >= millisToWaitBeforeDeletion) {
                it.remove();
            }
        }
    }

    private static class Entry<V> {
        private final V value;
        private final long storedAt = System.currentTimeMillis();

        Entry(V value) {
            this.value = value;
        }
    }
}
