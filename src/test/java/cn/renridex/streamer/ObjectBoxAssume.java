package cn.renridex.streamer;

import org.junit.Assume;

import io.objectbox.internal.NativeLibraryLoader;

/**
 * The one assumption that tests needing the store begin with: ObjectBox's native library loads.
 * The served objectbox-linux carries it for x86_64 only, so on other machines these tests are
 * skipped, with the reason. On x86_64 a failure to load is an error, never a skip.
 */
public final class ObjectBoxAssume {
    private static Throwable failure;
    private static boolean tried;

    private ObjectBoxAssume() {
    }

    /**
     * Tries the load once per JVM and keeps the outcome, so later calls answer without loading
     * again; synchronized keeps two callers from both loading.
     */
    public static synchronized void nativeLibraryLoads() {
        if (!tried) {
            tried = true;
            try {
                NativeLibraryLoader.ensureLoaded();
            } catch (Throwable t) {
                failure = t;
            }
        }
        // Only on x86_64 does a failed load fail the test instead of skipping it.
        if (failure != null && System.getProperty("os.arch").matches("amd64|x86_64")) {
            throw new AssertionError("ObjectBox native library does not load", failure);
        }
        Assume.assumeTrue("ObjectBox native library does not load on " + System.getProperty("os.arch")
                + ": " + failure, failure == null);
    }
}
