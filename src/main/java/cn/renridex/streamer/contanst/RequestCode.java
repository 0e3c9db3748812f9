/*
 * Holds a shared integer request code, SCAN_OID, valued 1.
 */
package cn.renridex.streamer.contanst;

public class RequestCode {
    public static final int SCAN_OID = 1;
}
