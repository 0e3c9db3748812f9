package com.dorsara.libstream;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Two seconds of encoded media, split the way the capture side hands it over: parameter sets in
 * the formats, one access unit per video frame (start code + slice), raw AAC frames. Made with
 * Debian's ffmpeg:
 * ffmpeg -f lavfi -i testsrc=size=160x120:rate=10 -t 2 -pix_fmt yuv420p -c:v libx264 -preset ultrafast
 * -profile:v baseline -crf 35 -g 10 -bsf:v h264_mp4toannexb -f h264 testsrc.h264
 * ffmpeg -f lavfi -i sine=frequency=440:sample_rate=44100 -t 2 -c:a aac -b:a 32k -f adts sine.aac
 */
final class TestMedia {
    static final long START_US = 5_000_000;

    final MediaSource.VideoFormat videoFormat = new MediaSource.VideoFormat();
    final MediaSource.AudioFormat2 audioFormat = new MediaSource.AudioFormat2();
    final List<MediaFrame> frames = new ArrayList<>();

    TestMedia() throws IOException {
        videoFormat.mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        long pts = START_US;
        for (byte[] nal : TcpStreamConnection.splitNalUnits(read("testsrc.h264"))) {
            // NAL type is the low 5 bits: 7 SPS, 8 PPS, 5 IDR slice, 1 other slice. Only the first
            // SPS and PPS are kept, and other types are dropped.
            int type = nal[0] & 0x1f;
            if (type == 7 && videoFormat.sps == null) {
                videoFormat.sps = nal;
            } else if (type == 8 && videoFormat.pps == null) {
                videoFormat.pps = nal;
            } else if (type == 1 || type == 5) {
                byte[] data = ByteUtils.concat(VideoListener.NAL_SEPARATOR, nal);
                MediaFrame frame = MediaFrame.createVideo(pts, videoFormat.mimeType, data.length);
                System.arraycopy(data, 0, frame.getData(), 0, data.length);
                frame.setPresentationTime(pts);
                frame.setFlags(type == 5 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                frames.add(frame);
                // 100 000 µs per frame matches the 10 fps source.
                pts += 100_000;
            }
        }
        byte[] adts = read("sine.aac");
        int count = 0;
        for (int pos = 0; pos + 7 <= adts.length; ) {
            // 13-bit ADTS frame length, header included, spread over bytes 3 to 5.
            int length = ((adts[pos + 3] & 3) << 11) | ((adts[pos + 4] & 0xff) << 3) | ((adts[pos + 5] & 0xff) >> 5);
            // protection_absent = 1 means no CRC, so a 7-byte header, otherwise 9.
            int header = (adts[pos + 1] & 1) == 1 ? 7 : 9;
            // The 2-bit field is object type minus 1, so LC (field 1) becomes 2.
            audioFormat.audioProfile = ((adts[pos + 2] >> 6) & 3) + 1;
            audioFormat.sampleRateIndex = (adts[pos + 2] >> 2) & 0xf;
            audioFormat.channelConfig = ((adts[pos + 2] & 1) << 2) | ((adts[pos + 3] >> 6) & 3);
            // 1024 samples per AAC frame. At 44100 Hz, frame 1 is at START_US + 23 219 µs and
            // frame 2 at + 46 439 µs.
            long audioPts = START_US + count++ * 1024L * 1_000_000 / MediaSource.sampleRate(audioFormat.sampleRateIndex);
            MediaFrame frame = MediaFrame.createAudio(audioPts, length - header);
            System.arraycopy(adts, pos + header, frame.getData(), 0, length - header);
            frame.setPresentationTime(audioPts);
            frames.add(frame);
            pos += length;
        }
        // The sort is stable, so at equal times video stays ahead of audio, as added.
        frames.sort(Comparator.comparingLong(MediaFrame::getPresentationTime));
    }

    /**
     * Sets the formats and appends every frame, as the encoder callbacks do.
     */
    void fill(MediaSource source) {
        source.setVideoFormat(videoFormat);
        source.setAudioFormat(audioFormat);
        for (MediaFrame frame : frames) {
            source.putFrame(frame);
        }
    }

    private static byte[] read(String name) throws IOException {
        try (InputStream in = TestMedia.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }
}
