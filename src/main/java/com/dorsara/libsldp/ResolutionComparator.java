/*
 * Orders stream buffers by ascending frame height; width is ignored.
 */
package com.dorsara.libsldp;

import java.util.Comparator;

class ResolutionComparator implements Comparator<StreamBuffer>
{
    public int compare(StreamBuffer buf1, StreamBuffer buf2) {
        return Integer.compare(buf1.getSize().height, buf2.getSize().height);
    }
}
