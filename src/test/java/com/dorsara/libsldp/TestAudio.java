package com.dorsara.libsldp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test media from Debian's ffmpeg, and helpers for waiting under Robolectric's paused clock. */
final class TestAudio {
    private TestAudio() {
    }

    /** ffmpeg input arguments for a 440 Hz mono sine at 48 kHz, sent at its real rate. */
    static final List<String> SINE_INPUT = List.of("-re", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000");

    static Process ffmpeg(List<String> arguments) throws IOException {
        // -nostdin keeps ffmpeg from reading the test's input. Output is discarded so an unread
        // pipe can never block the process.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-hide_banner", "-nostdin", "-loglevel", "error"));
        command.addAll(arguments);
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    /** seconds of the sine as an ADTS AAC file's bytes. */
    static byte[] adts(int seconds) throws Exception {
        File file = File.createTempFile("sine", ".aac");
        try {
            // -y is needed because createTempFile has already created the empty file.
            Process p = ffmpeg(List.of("-y", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000",
                    "-t", String.valueOf(seconds), "-c:a", "aac", "-b:a", "64k", "-f", "adts", file.getPath()));
            if (p.waitFor() != 0) {
                throw new IOException("ffmpeg failed");
            }
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }

    /** The raw AAC frames of an ADTS stream (headers of 7 bytes, no CRC). */
    static List<byte[]> frames(byte[] adts) {
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i + 7 <= adts.length; ) {
            // The 13-bit frame length spans bytes 3 to 5 and includes the 7-byte header. For
            // example, bytes 3..5 = 0x80, 0x2E, 0x1F gives 0x2E << 3 = 368, which is a 361-byte
            // payload.
            int length = (adts[i + 3] & 3) << 11 | (adts[i + 4] & 0xff) << 3 | (adts[i + 5] & 0xff) >> 5;
            frames.add(Arrays.copyOfRange(adts, i + 7, i + length));
            i += length;
        }
        return frames;
    }

    /** Frequency of mono 16-bit little-endian PCM, from its zero crossings. */
    static double frequency(byte[] pcm, int sampleRate) {
        int crossings = 0;
        short previous = 0;
        int samples = pcm.length / 2;
        for (int i = 0; i < samples; i++) {
            // The low byte is masked. The high byte keeps its sign, so the shift sign-extends the
            // sample.
            short s = (short) ((pcm[2 * i] & 0xff) | pcm[2 * i + 1] << 8);
            if (i > 0 && (previous < 0) != (s < 0)) {
                crossings++;
            }
            previous = s;
        }
        // A sine crosses zero twice per period. For example, 880 crossings in 48000 samples (1 s)
        // gives 880 / 2 / 1 = 440 Hz.
        return crossings / 2.0 / ((double) samples / sampleRate);
    }

    /**
     * Waits up to timeoutMs of real time for the condition, running the main looper and moving the
     * paused clock along with real time, so delayed tasks on every looper run as on a device.
     */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            // Advances the paused clock by 20 ms and runs the tasks that are due before the
            // condition is checked. The sleep below keeps the clock close to real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static int freeTcpPort() throws IOException {
        // Port 0 lets the system choose an unused port. The socket closes before returning so the
        // caller can bind the port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    static int freeUdpPort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** True once something has bound UDP port on 127.0.0.1 (from /proc/net/udp). */
    static boolean udpBound(int port) throws IOException {
        // /proc/net/udp lists ports in upper-case hex after a colon. For example, port 8080
        // becomes ":1F90 ". Only the IPv4 table is read.
        String needle = String.format(":%04X ", port);
        for (String line : Files.readAllLines(new File("/proc/net/udp").toPath())) {
            if (line.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
