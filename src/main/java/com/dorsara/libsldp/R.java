package com.dorsara.libsldp;

/**
 * Wrapper class for resources
 */
public final class R {
    private R() { }

    public static final class string {
        public static final int app_name = 2131820612;

        private string() { }
    }
}
