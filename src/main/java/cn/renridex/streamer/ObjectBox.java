package cn.renridex.streamer;

import android.content.Context;

import io.objectbox.BoxStore;

/**
 * Holds the app's one ObjectBox store. The store opens on the first get(), not at start, so code
 * that never touches the database runs even where ObjectBox's native library is missing.
 */
public final class ObjectBox {
    /**
     * The context handed to init, used when get() opens the store.
     */
    private static Context context;
    private static BoxStore store;

    private ObjectBox() {
    }

    /**
     * Called from LarixApplication.onCreate. A store left open by an earlier Application instance
     * (only possible when tests create one per test in the same process) is closed, so the next
     * get() opens the store in this Application's files dir.
     */
    public static synchronized void init(Context ctx) {
        context = ctx;
        if (store != null) {
            // The old store is closed before being dropped, so it does not stay open beside the
            // new one.
            store.close();
            store = null;
        }
    }

    public static synchronized BoxStore get() {
        // Runs under the class lock, so two threads cannot open two stores.
        if (store == null) {
            // androidContext puts the database under <files dir>/objectbox/objectbox.
            store = MyObjectBox.builder().androidContext(context).build();
        }
        return store;
    }
}
