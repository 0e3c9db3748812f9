package cn.renridex.streamer;

import org.junit.Assume;

import io.objectbox.internal.NativeLibraryLoader;

/**
 * The one assumption that tests needing the store begin with: ObjectBox's native library loads.
 * The served objectbox-linux carries it for x86_64 only, so on other machines these tests are
 * skipped, with the reason.
 */
public final class ObjectBoxAssume {
    private static Throwable failure;
    private static boolean tried;

    private ObjectBoxAssume() {
    }

    public static synchronized void nativeLibraryLoads() {
        if (!tried) {
            tried = true;
            try {
                NativeLibraryLoader.ensureLoaded();
            } catch (Throwable t) {
                failure = t;
            }
        }
        Assume.assumeTrue("ObjectBox native library does not load on " + System.getProperty("os.arch")
                + ": " + failure, failure == null);
    }
}
