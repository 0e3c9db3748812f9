/*
 * Orders StreamBuffers using Integer.compare on getBandwidth, which cannot overflow as subtracting
 * them could.
 */
package com.dorsara.libsldp;

import java.util.Comparator;

class BandwidthComparator implements Comparator<StreamBuffer> {
    /**
     * Orders streams by bandwidth, ascending.
     */
    public int compare(StreamBuffer buf1, StreamBuffer buf2) {
        return Integer.compare(buf1.getBandwidth(), buf2.getBandwidth());
    }
}
