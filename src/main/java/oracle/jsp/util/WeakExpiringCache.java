package oracle.jsp.util;

import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// This class implements a simple map that uses weak references + coupled with periodic timed expiry of objects
public class WeakExpiringCache<K, V> {
    private ExpiringCache<K, K> ec;
    private WeakHashMap<K, V> map;

    private ReadWriteLock rwl = new ReentrantReadWriteLock();

    // millisToWaitBeforeDeletion - objects stored in this cache that are X milliseconds old get removed
    public WeakExpiringCache(final int millisToWaitBeforeDeletion) {
        this.ec = new ExpiringCache<K, K>(millisToWaitBeforeDeletion);
        this.map = new WeakHashMap<K, V>();

        // One daemon grooming thread is started per instance, so it does not keep the JVM alive.
        // Its loop has no exit, and an interrupt only ends the current wait early before grooming runs.
        Thread groomer = new Thread(new Runnable () {
            @Override
            public void run () {
                while (true) {
                    try {
                        Thread.sleep(millisToWaitBeforeDeletion);
                    }
                    catch (InterruptedException ie) {
                        // ignore
                    }

                    ec.groom();
                }
            }
        });
        groomer.setDaemon(true);
        groomer.start();
    }

    // Get operation will hold the write lock, as WeakHashMap.get removes stale entries
    private final Operation<V, K, V> GET_OP = new Operation<V, K, V>() {
        @Override
        public V run(K key, V newValue) {
            // When ec returns null, this looks up the null key, which gives null unless a null key
            // was stored.
            return map.get(ec.get(key));
        }
    };

    public V get(K key) {
        return runWithLock(rwl.writeLock(), GET_OP, key, null);
    }

    // Get key will hold the read lock
    private final Operation<K, K, V> GET_KEY_OP = new Operation<K, K, V>() {
        @Override
        public K run(K key, V newValue) {
            return ec.get(key);
        }
    };

    public K getKey(K key) {
        return runWithLock(rwl.readLock(), GET_KEY_OP, key, null);
    }

    // Put operation will hold the write lock
    private final Operation<V,K,V> PUT_OP = new Operation<V,K,V>() {
        @Override
        public V run(K key, V newValue) {
            // maintain a consistent strong reference for the duration of this key in the map
            // eventually the weak reference will vanish, expire in ec and be dead
            K origKey = ec.get(key);
            if (origKey == null) {
                origKey = key;
                ec.put(origKey, origKey);
                // drop an expired entry, as the map would keep its old weak key object for this value
                if (key != null) map.remove(key);
            }
            // The map is keyed by the instance first stored in ec, so a later put with an equal
            // but distinct key object reuses that instance and the map never holds two key objects
            // for equal keys.
            return map.put(origKey, newValue);
        }
    };

    public V put(K key, V value) {
        // The write lock makes the lookup, insert and map update one step, so concurrent puts of
        // equal keys cannot store different key instances.
        return runWithLock(rwl.writeLock(), PUT_OP, key, value);
    }


    private <T> T runWithLock(Lock lock, Operation<T, K, V> oper, K key, V newValue) {
        try {
            lock.lock();
            return oper.run(key, newValue);
        }
        finally {
            lock.unlock();
        }
    }

    private interface Operation<T, K, V> {
        T run (K key, V newValue);
    }

}
