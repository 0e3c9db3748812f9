package com.dorsara.libstream;

/**
 * The shared frame buffer: the capture side sets the formats and appends encoded frames, every
 * connection reads them with its own cursor. Bounded: the oldest frames go when it is full.
 */
class MediaSource {

    /**
     * Parameter sets are raw NAL units without start codes.
     */
    static class VideoFormat {
        String mimeType;
        byte[] sps;
        byte[] pps;
        byte[] vps;
    }

    static class AudioFormat2 {
        /**
         * AAC audio object type, 2 = LC.
         */
        int audioProfile = 2;
        /**
         * MPEG-4 sampling frequency index.
         */
        int sampleRateIndex;
        int channelConfig;
    }

    /**
     * Ordered by MPEG-4 sampling frequency index, so index 4 is 44100 Hz.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private volatile VideoFormat videoFormat;
    private volatile AudioFormat2 audioFormat;
    private MediaFrame[] frames = new MediaFrame[300];
    // Stream offset (bytes appended before) of each buffered frame, to count what a reader missed.
    private long[] offsets = new long[300];
    private int head;
    private int count;
    private long lastDecodeTime;
    private long appendedBytes;

    VideoFormat getVideoFormat() {
        return videoFormat;
    }

    void setVideoFormat(VideoFormat format) {
        videoFormat = format;
    }

    AudioFormat2 getAudioFormat() {
        return audioFormat;
    }

    void setAudioFormat(AudioFormat2 format) {
        audioFormat = format;
    }

    static int sampleRate(int sampleRateIndex) {
        // An out-of-range index falls back to 44100 instead of throwing.
        return sampleRateIndex >= 0 && sampleRateIndex < SAMPLE_RATES.length ? SAMPLE_RATES[sampleRateIndex] : 44100;
    }

    synchronized void setMaxBufferItems(int maxItems) {
        // At least one slot. Shrinking keeps only the newest frames.
        int size = Math.max(1, maxItems);
        MediaFrame[] newFrames = new MediaFrame[size];
        long[] newOffsets = new long[size];
        int keep = Math.min(count, size);
        for (int i = 0; i < keep; i++) {
            // Copies the oldest kept frame to slot 0, so head can restart at 0.
            int from = (head + count - keep + i) % frames.length;
            newFrames[i] = frames[from];
            newOffsets[i] = offsets[from];
        }
        frames = newFrames;
        offsets = newOffsets;
        head = 0;
        count = keep;
    }

    /**
     * Appends a frame and gives it the next decode time (1, 2, 3, ... across audio and video),
     * so frames are read in the order they were put.
     */
    synchronized void putFrame(MediaFrame frame) {
        frame.setDecodeTime(++lastDecodeTime);
        // When full, the oldest frame is dropped so an append never fails. Readers that had not
        // reached it count its bytes as lost.
        if (count == frames.length) {
            frames[head] = null;
            head = (head + 1) % frames.length;
            count--;
        }
        int tail = (head + count) % frames.length;
        frames[tail] = frame;
        // For example, frames of 100 then 50 bytes get offsets 0 and 100.
        offsets[tail] = appendedBytes;
        appendedBytes += frame.getData().length;
        count++;
    }

    /**
     * The oldest buffered frame with a decode time of at least nextDecodeTime, or null; never
     * waits.
     */
    synchronized MediaFrame getFrame(long nextDecodeTime) {
        int index = indexOf(nextDecodeTime);
        return index < 0 ? null : frames[index];
    }

    private synchronized int indexOf(long nextDecodeTime) {
        // Returns -1 when empty or when the reader is already past the newest frame.
        if (count == 0 || nextDecodeTime > lastDecodeTime) {
            return -1;
        }
        // Buffered decode times are consecutive, so the slot follows by arithmetic. With last 500
        // and count 300, first is 201; asking for 150 returns frame 201.
        long first = lastDecodeTime - count + 1;
        return (int) ((head + Math.max(0, nextDecodeTime - first)) % frames.length);
    }

    /**
     * A reader position of one connection. It counts the bytes of the frames that left the
     * buffer before it read them.
     */
    class Cursor {
        /**
         * Starts at 0, so the first read returns the oldest buffered frame.
         */
        private long next;
        /**
         * -1 until the first read, so frames before it are never counted lost.
         */
        private long expectedOffset = -1;
        private long lostBytes;

        MediaFrame next() {
            synchronized (MediaSource.this) {
                int index = indexOf(next);
                if (index < 0) {
                    return null;
                }
                MediaFrame frame = frames[index];
                if (expectedOffset >= 0) {
                    // For example, expecting offset 1000 and finding 5000 means 4000 bytes left
                    // the buffer unread.
                    lostBytes += offsets[index] - expectedOffset;
                }
                expectedOffset = offsets[index] + frame.getData().length;
                next = frame.getDecodeTime() + 1;
                return frame;
            }
        }

        long getLostBytes() {
            synchronized (MediaSource.this) {
                return lostBytes;
            }
        }
    }
}
