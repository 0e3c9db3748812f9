/*
 * Keeps a bit offset that only moves forward, and every read or skip checks it against the size
 * limit, throwing BitStreamReaderException rather than indexing past the data. Fixed-width and
 * Exp-Golomb reads are all built on read_1_bit.
 */
package com.dorsara.libsldp;

/** Reads a byte array bit by bit, most significant bit first. */
class BitStreamReader {
    static class BitStreamReaderException extends Exception {
        BitStreamReaderException(String message) {
            super(message);
        }
    }

    private final byte[] data;
    private final long sizeBits;
    private long bit;

    BitStreamReader(byte[] data, int sizeBytes) {
        this.data = data;
        // The limit is the smaller of sizeBytes and the array length, so a too-large sizeBytes
        // cannot reach past the array.
        this.sizeBits = 8L * Math.min(sizeBytes, data.length);
    }

    static int toUnsigned(byte b) {
        return b & 0xff;
    }

    int read_1_bit() throws BitStreamReaderException {
        if (bit >= sizeBits) {
            throw new BitStreamReaderException("read past the end");
        }
        // bit >> 3 picks the byte, and 7 - (bit & 7) picks the shift from its top; for example,
        // bit 10 is byte 1 with shift 5.
        int value = (data[(int) (bit >> 3)] >> (7 - (int) (bit & 7))) & 1;
        bit++;
        return value;
    }

    /** nBits (at most 32) as an unsigned number. */
    int read_uv(int nBits) throws BitStreamReaderException {
        int value = 0;
        for (int i = 0; i < nBits; i++) {
            value = (value << 1) | read_1_bit();
        }
        return value;
    }

    int read_u8() throws BitStreamReaderException {
        return read_uv(8);
    }

    int read_u32be() throws BitStreamReaderException {
        return read_uv(32);
    }

    /** Unsigned Exp-Golomb code. */
    int read_ue() throws BitStreamReaderException {
        int zeros = 0;
        while (read_1_bit() == 0) {
            if (++zeros > 31) {
                throw new BitStreamReaderException("bad Exp-Golomb code");
            }
        }
        // Example: bits 00101 count 2 zeros, then read_uv(2) gives 1, so (1 << 2) - 1 + 1 = 4.
        return (int) ((1L << zeros) - 1 + (read_uv(zeros) & 0xffffffffL));
    }

    /** Signed Exp-Golomb code. */
    int read_se() throws BitStreamReaderException {
        int k = read_ue();
        // Odd codes become positive and even codes negative: 1 gives 1, 2 gives -1, 3 gives 2, 4
        // gives -2.
        return (k & 1) != 0 ? (k + 1) / 2 : -(k / 2);
    }

    void skip(int nBits) throws BitStreamReaderException {
        if (bit + nBits > sizeBits) {
            throw new BitStreamReaderException("skip past the end");
        }
        bit += nBits;
    }
}
