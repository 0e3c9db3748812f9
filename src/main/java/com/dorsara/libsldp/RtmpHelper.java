package com.dorsara.libsldp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * AMF0 values for RTMP commands. Writers append at the buffer's position; readers take an absolute
 * offset that points at the value's type byte and check it against the buffer's limit.
 */
final class RtmpHelper {
    static final int AMF_NUMBER = 0;
    static final int AMF_BOOLEAN = 1;
    static final int AMF_STRING = 2;
    static final int AMF_OBJECT = 3;
    static final int AMF_NULL = 5;
    static final int AMF_UNDEFINED = 6;
    static final int AMF_ECMA_ARRAY = 8;
    static final int AMF_OBJECT_END = 9;
    static final int AMF_STRICT_ARRAY = 10;
    static final int AMF_DATE = 11;
    static final int AMF_LONG_STRING = 12;

    static class RtmpHelperException extends Exception {
        RtmpHelperException(String message) {
            super(message);
        }
    }

    private RtmpHelper() {
    }

    static void rtmp_write_string(ByteBuffer buffer, String value) {
        buffer.put((byte) AMF_STRING);
        rtmp_write_field_name(buffer, value);
    }

    static void rtmp_write_number(ByteBuffer buffer, double value) {
        buffer.put((byte) AMF_NUMBER);
        buffer.putDouble(value);
    }

    static void rtmp_write_bool(ByteBuffer buffer, byte value) {
        buffer.put((byte) AMF_BOOLEAN);
        buffer.put(value);
    }

    static void rtmp_write_null(ByteBuffer buffer) {
        buffer.put((byte) AMF_NULL);
    }

    static void rtmp_write_object_start(ByteBuffer buffer) {
        buffer.put((byte) AMF_OBJECT);
    }

    /** An empty name followed by the object end marker. */
    static void rtmp_write_object_end(ByteBuffer buffer) {
        buffer.putShort((short) 0);
        buffer.put((byte) AMF_OBJECT_END);
    }

    /** A property name: 16-bit length and the UTF-8 bytes, without a type byte. */
    static void rtmp_write_field_name(ByteBuffer buffer, String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        buffer.putShort((short) bytes.length);
        buffer.put(bytes);
    }

    static int rtmp_read_object_type(ByteBuffer buffer, int off) throws RtmpHelperException {
        check(buffer, off, 1);
        return buffer.get(off) & 0xff;
    }

    static String rtmp_read_string(ByteBuffer buffer, int off) throws RtmpHelperException {
        if (rtmp_read_object_type(buffer, off) != AMF_STRING) {
            throw new RtmpHelperException("not a string at " + off);
        }
        return readName(buffer, off + 1);
    }

    static double rtmp_read_number(ByteBuffer buffer, int off) throws RtmpHelperException {
        check(buffer, off, 9);
        return buffer.getDouble(off + 1);
    }

    static boolean rtmp_read_bool(ByteBuffer buffer, int off) throws RtmpHelperException {
        check(buffer, off, 2);
        return buffer.get(off + 1) != 0;
    }

    /** The 32-bit count of an ECMA or strict array; off points just after the type byte. */
    static int rtmp_read_array_len(ByteBuffer buffer, int off) throws RtmpHelperException {
        check(buffer, off, 4);
        return buffer.getInt(off);
    }

    /** A property name at off, or null at the empty name that ends an object. */
    static String rtmp_get_field_name(ByteBuffer buffer, int off) throws RtmpHelperException {
        String name = readName(buffer, off);
        return name.isEmpty() ? null : name;
    }

    /**
     * The encoded size of the value at off, type byte included. depth and index are the current
     * nesting level and element number; callers start with 0, 0.
     */
    static int rtmp_skip_field(ByteBuffer buffer, int off, int depth, int index) throws RtmpHelperException {
        if (depth > 32) {
            throw new RtmpHelperException("AMF nesting too deep");
        }
        int type = rtmp_read_object_type(buffer, off);
        switch (type) {
            case AMF_NUMBER:
                return 9;
            case AMF_BOOLEAN:
                return 2;
            case AMF_STRING:
                check(buffer, off + 1, 2);
                return 3 + (buffer.getShort(off + 1) & 0xffff);
            case AMF_NULL:
            case AMF_UNDEFINED:
                return 1;
            case AMF_DATE:
                return 11;
            case AMF_LONG_STRING:
                check(buffer, off + 1, 4);
                return 5 + buffer.getInt(off + 1);
            case AMF_OBJECT:
            case AMF_ECMA_ARRAY: {
                int p = off + 1 + (type == AMF_ECMA_ARRAY ? 4 : 0);
                while (true) {
                    check(buffer, p, 2);
                    int nameLength = buffer.getShort(p) & 0xffff;
                    p += 2 + nameLength;
                    if (nameLength == 0 && rtmp_read_object_type(buffer, p) == AMF_OBJECT_END) {
                        return p + 1 - off;
                    }
                    p += rtmp_skip_field(buffer, p, depth + 1, index + 1);
                }
            }
            case AMF_STRICT_ARRAY: {
                int count = rtmp_read_array_len(buffer, off + 1);
                int p = off + 5;
                for (int i = 0; i < count; i++) {
                    p += rtmp_skip_field(buffer, p, depth + 1, i);
                }
                return p - off;
            }
            default:
                throw new RtmpHelperException("unsupported AMF type " + type);
        }
    }

    private static String readName(ByteBuffer buffer, int off) throws RtmpHelperException {
        check(buffer, off, 2);
        int length = buffer.getShort(off) & 0xffff;
        check(buffer, off + 2, length);
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = buffer.get(off + 2 + i);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void check(ByteBuffer buffer, int off, int length) throws RtmpHelperException {
        if (off < 0 || off + length > buffer.limit()) {
            throw new RtmpHelperException("AMF value past the end at " + off);
        }
    }
}
