/*
 * Converts between Java values and AMF0 bytes. encode writes each argument after a one-byte type
 * marker, and decode reads values until the buffer is empty. Objects and ECMA arrays share
 * writeProperties and readProperties, which hold key/value pairs ended by an empty key and the
 * 0x09 marker. Decoding accepts more markers than encoding writes: strict arrays become Lists,
 * dates become their Double, long strings become Strings, and undefined reads as null.
 */
package com.dorsara.libstream;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AMF0 values as RTMP commands carry them: Double, Boolean, String, Map (object), null.
 */
final class Amf0 {
    private Amf0() {
    }

    static byte[] encode(Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object v : values) {
            write(out, v);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    static void write(ByteArrayOutputStream out, Object v) {
        if (v == null) {
            out.write(0x05);
        } else if (v instanceof Number) {
            out.write(0x00);
            // Any Number is sent as a big-endian IEEE double, so Integer 5 becomes 40 14 00 00 00
            // 00 00 00.
            out.write(ByteBuffer.allocate(8).putDouble(((Number) v).doubleValue()).array(), 0, 8);
        } else if (v instanceof Boolean) {
            out.write(0x01);
            out.write((Boolean) v ? 1 : 0);
        } else if (v instanceof String) {
            out.write(0x02);
            writeString(out, (String) v);
        } else if (v instanceof Map) {
            out.write(0x03);
            // Keys are cast to String in writeProperties; a key of another type throws
            // ClassCastException there.
            writeProperties(out, (Map<String, Object>) v);
        } else {
            throw new IllegalArgumentException("no AMF0 type for " + v.getClass());
        }
    }

    /**
     * An ECMA array, the form of onMetaData.
     */
    static void writeEcmaArray(ByteArrayOutputStream out, Map<String, Object> map) {
        out.write(0x08);
        // A 32-bit big-endian count; read skips it and relies on the end marker.
        out.write(ByteBuffer.allocate(4).putInt(map.size()).array(), 0, 4);
        writeProperties(out, map);
    }

    private static void writeProperties(ByteArrayOutputStream out, Map<String, Object> map) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            writeString(out, e.getKey());
            write(out, e.getValue());
        }
        // The end marker is an empty key (00 00) then the object-end type 0x09.
        out.write(0);
        out.write(0);
        out.write(0x09);
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // Only the low 16 bits of the length are written, so strings must stay under 65536 UTF-8
        // bytes.
        out.write(b.length >> 8);
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    static List<Object> decode(ByteBuffer buf) {
        List<Object> values = new ArrayList<>();
        while (buf.hasRemaining()) {
            values.add(read(buf));
        }
        return values;
    }

    static Object read(ByteBuffer buf) {
        // Truncated input makes ByteBuffer throw BufferUnderflowException, which decode passes on.
        int type = buf.get() & 0xff;
        switch (type) {
            case 0x00:
                return buf.getDouble();
            case 0x01:
                return buf.get() != 0;
            case 0x02:
                return readString(buf, buf.getShort() & 0xffff);
            case 0x03:
                return readProperties(buf);
            case 0x08:
                buf.getInt();
                return readProperties(buf);
            case 0x0a: {
                int n = buf.getInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    list.add(read(buf));
                }
                return list;
            }
            case 0x0b: {
                double date = buf.getDouble();
                // Skips the time-zone field that follows the date.
                buf.getShort();
                return date;
            }
            case 0x0c:
                return readString(buf, buf.getInt());
            case 0x05:
            case 0x06:
                return null;
            default:
                throw new IllegalArgumentException("AMF0 type " + type);
        }
    }

    private static Map<String, Object> readProperties(ByteBuffer buf) {
        Map<String, Object> map = new LinkedHashMap<>();
        while (true) {
            String key = readString(buf, buf.getShort() & 0xffff);
            // Peeks without moving position; an empty key not followed by 0x09 is kept as a
            // property with an empty name.
            if (key.isEmpty() && buf.get(buf.position()) == 0x09) {
                buf.get();
                return map;
            }
            // On a duplicate key the later value wins, and LinkedHashMap keeps first-insertion
            // order.
            map.put(key, read(buf));
        }
    }

    private static String readString(ByteBuffer buf, int length) {
        byte[] b = new byte[length];
        buf.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
