/*
 * Tests MediaSource under Robolectric using frames from TestMedia. It covers decode times numbered
 * consecutively across audio and video, cursors that each read the whole buffer independently,
 * getFrame lookup by decode time, the item bound dropping the oldest frames while a cursor counts
 * the bytes it missed, and key-frame detection when the codec flag is cleared.
 */
package com.dorsara.libstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaSourceTest {

    @Test
    public void decodeTimesIncreaseAcrossAudioAndVideoAndEachCursorReadsEverything() throws Exception {
        TestMedia media = new TestMedia();
        MediaSource source = new MediaSource();
        // The bound of 1000 is high enough that nothing from TestMedia is dropped, which the full
        // read by the second cursor relies on.
        source.setMaxBufferItems(1000);
        media.fill(source);
        List<MediaFrame> frames = media.frames;
        // Each frame's decode time is exactly one more than the previous frame's, whether audio or
        // video.
        for (int i = 1; i < frames.size(); i++) {
            assertEquals(frames.get(i - 1).getDecodeTime() + 1, frames.get(i).getDecodeTime());
        }
        // Both cursors are created after filling, yet each starts at the oldest buffered frame.
        MediaSource.Cursor first = source.new Cursor();
        MediaSource.Cursor second = source.new Cursor();
        assertSame(frames.get(0), first.next());
        assertSame(frames.get(1), first.next());
        // The second reader is not moved by the first one.
        for (MediaFrame frame : frames) {
            assertSame(frame, second.next());
        }
        // After the last frame, next() returns null. A later next() on the other cursor still gets
        // its own following frame.
        assertNull(second.next());
        assertSame(frames.get(2), first.next());
        // getFrame: the oldest frame at or after the time, null past the end.
        assertSame(frames.get(0), source.getFrame(0));
        assertSame(frames.get(5), source.getFrame(frames.get(5).getDecodeTime()));
        // A time past the newest decode time finds nothing.
        assertNull(source.getFrame(frames.get(frames.size() - 1).getDecodeTime() + 1));
        assertEquals(0, second.getLostBytes());
    }

    @Test
    public void boundDropsTheOldestAndTheCursorCountsWhatItMissed() throws Exception {
        List<MediaFrame> frames = new TestMedia().frames;
        MediaSource source = new MediaSource();
        source.setMaxBufferItems(3);
        MediaSource.Cursor cursor = source.new Cursor();
        source.putFrame(frames.get(0));
        assertSame(frames.get(0), cursor.next());
        // With a bound of 3, adding frames 1 to 5 leaves only frames 3, 4 and 5, while the cursor
        // last read frame 0.
        for (int i = 1; i < 6; i++) {
            source.putFrame(frames.get(i));
        }
        // frames 1 and 2 left the buffer before the cursor got to them
        assertSame(frames.get(3), source.getFrame(0));
        assertSame(frames.get(3), cursor.next());
        // Lost bytes are the summed data lengths of the skipped frames 1 and 2.
        assertEquals(frames.get(1).getData().length + frames.get(2).getData().length, cursor.getLostBytes());
        assertSame(frames.get(4), cursor.next());
        // After the bound is lowered to one, the cursor still receives frame 5 and then null.
        source.setMaxBufferItems(1);
        assertSame(frames.get(5), cursor.next());
        assertNull(cursor.next());
    }

    @Test
    public void anIdrFrameWithoutTheCodecFlagIsAKeyFrame() throws Exception {
        int keyFrames = 0;
        for (MediaFrame frame : new TestMedia().frames) {
            if (frame.getType() == MediaFrame.FrameType.VIDEO) {
                boolean idr = (frame.getFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                // With flags cleared, isKeyFrame must decide from the frame data alone and must
                // agree with the flag that was set before.
                frame.setFlags(0);
                assertEquals(idr, frame.isKeyFrame());
                keyFrames += idr ? 1 : 0;
            }
        }
        // At least one IDR frame must exist, or the loop above proves nothing.
        assertTrue(keyFrames > 0);
    }
}
