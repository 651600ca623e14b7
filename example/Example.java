/*
 * Shows WeakExpiringCache with a 200 ms limit: lookups of present and absent keys, getKey
 * returning the first stored key object, put returning the replaced value, and a lookup after the
 * limit has passed.
 */
import oracle.jsp.util.WeakExpiringCache;

// Run after the build: java -cp target/classes example/Example.java
public class Example {
    public static void main(String[] args) throws InterruptedException {
        WeakExpiringCache<String, String> cache = new WeakExpiringCache<String, String>(200);
        // new String makes a distinct object, so the identity check below only passes if getKey
        // returns this exact instance.
        String key = new String("a");
        cache.put(key, "apple");
        cache.put("b", "banana");
        System.out.println("get a: " + cache.get("a") + ", get b: " + cache.get("b") + ", get c: " + cache.get("c"));
        System.out.println("getKey gives the first key instance: " + (cache.getKey(new String("a")) == key));
        System.out.println("put returns the previous value: " + cache.put(new String("a"), "avocado"));
        // Waiting 1000 ms, five times the limit, allows for grooming that does not happen exactly
        // at 200 ms.
        Thread.sleep(1000);
        System.out.println("get a after expiry: " + cache.get("a"));
    }
}
