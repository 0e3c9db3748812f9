package com.dorsara.libsldp;

/** One compressed frame in a StreamBuffer; message indices grow by one per frame written. */
class BufferItem {
    private final long messageIndex;
    private final Timestamp ts;
    private final byte[] data;
    private final boolean keyFrame;

    BufferItem(long messageIndex, Timestamp ts, byte[] data, boolean keyFrame) {
        this.messageIndex = messageIndex;
        this.ts = ts;
        // The array is kept as given, not copied, and is written to the decoder as it is.
        this.data = data;
        this.keyFrame = keyFrame;
    }

    long getMessageIndex() {
        return messageIndex;
    }

    Timestamp ts() {
        return ts;
    }

    byte[] getData() {
        return data;
    }

    boolean isKeyFrame() {
        return keyFrame;
    }
}
