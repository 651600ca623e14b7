/*
 * Tests WeakExpiringCache and its package-private helper ExpiringCache. They cover put's return
 * value and null keys, getKey identity, expiry by a background thread, and direct grooming by age.
 * The timing tests use short limits and either poll or sleep well past the limit rather than
 * relying on exact timing.
 */
package oracle.jsp.util;

import static org.junit.Assert.*;

import java.util.Set;
import org.junit.Test;

public class WeakExpiringCacheTest {
    @Test
    public void putReturnsPreviousValueAndGetReadsIt() {
        WeakExpiringCache<String, String> cache = new WeakExpiringCache<String, String>(60000);
        assertNull(cache.put("a", "1"));
        // The equal but distinct key must replace the first entry by equals and not by identity,
        // and put must return the old value.
        assertEquals("1", cache.put(new String("a"), "2"));
        assertEquals("2", cache.get("a"));
        assertNull(cache.get("b"));
        cache.put(null, "n");
        assertEquals("n", cache.get(null));
    }

    @Test
    public void getKeyGivesFirstStoredInstance() {
        WeakExpiringCache<String, String> cache = new WeakExpiringCache<String, String>(60000);
        String first = new String("k");
        cache.put(first, "1");
        cache.put(new String("k"), "2");
        assertSame(first, cache.getKey(new String("k")));
    }

    @Test
    public void groomingThreadExpiresEntries() throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        WeakExpiringCache<String, String> cache = new WeakExpiringCache<String, String>(500);
        // Any thread started by the constructor must be a daemon, so it cannot keep the JVM
        // running.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertTrue(before.contains(t) || t.isDaemon());
        }
        String key = new String("k");
        cache.put(key, "v");
        // Polls for up to 10 seconds for the 500 ms expiry, so slow grooming does not fail the
        // test and a stuck thread does not hang it.
        long deadline = System.currentTimeMillis() + 10000;
        while (cache.get("k") != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertNull(cache.get("k"));
        assertNull(cache.getKey("k"));
        // an equal key put after expiry keeps its value once the first key object is collected
        cache.put(new String("k"), "w");
        key = null;
        System.gc();
        assertEquals("w", cache.get("k"));
    }

    @Test
    public void groomRemovesOldEntriesAndKeepsYoungerOnes() throws InterruptedException {
        ExpiringCache<String, String> ec = new ExpiringCache<String, String>(500);
        ec.put("old", "1");
        // After 600 ms, "old" is past the 500 ms limit, while "young" is only milliseconds old
        // when groom runs.
        Thread.sleep(600);
        ec.put("young", "2");
        ec.groom();
        assertNull(ec.get("old"));
        assertEquals("2", ec.get("young"));
    }
}
