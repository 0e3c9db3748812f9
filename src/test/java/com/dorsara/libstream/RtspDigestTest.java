/*
 * Checks RtspConnection.digestResponse against a fixed expected hash for a known user, realm,
 * password, method, URI, nonce, count, cnonce and qop.
 */
package com.dorsara.libstream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RtspDigestTest {

    @Test
    public void rfc2617Example() {
        assertEquals("6629fae49393a05397450978507c4ef1", RtspConnection.digestResponse("Mufasa",
                "testrealm@host.com", "Circle Of Life", "GET", "/dir/index.html",
                "dcd98b7102dd2f0e8b11d0f600bfb0c093", "00000001", "0a4f113b", "auth"));
    }
}
