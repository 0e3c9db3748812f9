// Stand-in for the TVU router-lite library (not served by the registry): a network-bonding router
// the app only asks about. Nothing in the app starts the router, so it never runs here.
package com.tvunetworks.android.anywhere.routerlite;

import android.content.Intent;

public final class TVURouterManager {
    /** Whether the router is running; the camera screens refuse to switch camera while it is. */
    public static volatile boolean isRunning;

    private static final TVURouterManager INSTANCE = new TVURouterManager();

    private TVURouterManager() {
    }

    public static TVURouterManager getTVURouterManager() {
        return INSTANCE;
    }

    /**
     * Takes the results of the router's own activity requests; the router issues none here
     * (it is never started), so no result is its to act on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
