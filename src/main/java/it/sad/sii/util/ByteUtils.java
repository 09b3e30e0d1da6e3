/*
 * Static helpers for byte arrays: converting between hex text and bytes, joining, trimming,
 * XOR-ing and rotating by one byte. hexToBytes fills a lookup table on its first call. The rotate
 * helpers change the array passed in and return it. concat and removeFirstByte may return new
 * arrays or one of their inputs.
 */
package it.sad.sii.util;

import java.util.Hashtable;

public final class ByteUtils {

    /**
     * Maps "h" or "l" plus a hex digit to that digit's value in the high or low nibble of a byte.
     */
    private static Hashtable<String, Byte> nibbleValues = null;

    public static byte[] hexToBytes(String hexString) {
        // Any non-hex character is dropped first, so separators are allowed: "0a:ff" becomes
        // "0aff".
        String s = hexString.replaceAll("[^A-Fa-f0-9]", "");

        // An odd number of digits returns null instead of throwing.
        if (s.length() % 2 != 0) {
            return null;
        }

        if (nibbleValues == null) {
            nibbleValues = new Hashtable<>();

            nibbleValues.put("l0", (byte) 0x0);
            nibbleValues.put("l1", (byte) 0x1);
            nibbleValues.put("l2", (byte) 0x2);
            nibbleValues.put("l3", (byte) 0x3);
            nibbleValues.put("l4", (byte) 0x4);
            nibbleValues.put("l5", (byte) 0x5);
            nibbleValues.put("l6", (byte) 0x6);
            nibbleValues.put("l7", (byte) 0x7);
            nibbleValues.put("l8", (byte) 0x8);
            nibbleValues.put("l9", (byte) 0x9);
            nibbleValues.put("lA", (byte) 0xa);
            nibbleValues.put("lB", (byte) 0xb);
            nibbleValues.put("lC", (byte) 0xc);
            nibbleValues.put("lD", (byte) 0xd);
            nibbleValues.put("lE", (byte) 0xe);
            nibbleValues.put("lF", (byte) 0xf);
            nibbleValues.put("la", (byte) 0xa);
            nibbleValues.put("lb", (byte) 0xb);
            nibbleValues.put("lc", (byte) 0xc);
            nibbleValues.put("ld", (byte) 0xd);
            nibbleValues.put("le", (byte) 0xe);
            nibbleValues.put("lf", (byte) 0xf);

            nibbleValues.put("h0", (byte) 0x0);
            nibbleValues.put("h1", (byte) (0x1 << 4));
            nibbleValues.put("h2", (byte) (0x2 << 4));
            nibbleValues.put("h3", (byte) (0x3 << 4));
            nibbleValues.put("h4", (byte) (0x4 << 4));
            nibbleValues.put("h5", (byte) (0x5 << 4));
            nibbleValues.put("h6", (byte) (0x6 << 4));
            nibbleValues.put("h7", (byte) (0x7 << 4));
            nibbleValues.put("h8", (byte) (0x8 << 4));
            nibbleValues.put("h9", (byte) (0x9 << 4));
            nibbleValues.put("hA", (byte) (0xa << 4));
            nibbleValues.put("hB", (byte) (0xb << 4));
            nibbleValues.put("hC", (byte) (0xc << 4));
            nibbleValues.put("hD", (byte) (0xd << 4));
            nibbleValues.put("hE", (byte) (0xe << 4));
            nibbleValues.put("hF", (byte) (0xf << 4));
            nibbleValues.put("ha", (byte) (0xa << 4));
            nibbleValues.put("hb", (byte) (0xb << 4));
            nibbleValues.put("hc", (byte) (0xc << 4));
            nibbleValues.put("hd", (byte) (0xd << 4));
            nibbleValues.put("he", (byte) (0xe << 4));
            nibbleValues.put("hf", (byte) (0xf << 4));
        }

        byte[] ret = new byte[s.length() / 2];
        for (int i = 0; i < ret.length; ++i) {
            // High and low nibble values use separate bits, so XOR acts like OR: "hA" (0xA0) and
            // "l5" (0x05) give 0xA5.
            byte h = nibbleValues.get("h" + s.charAt(i * 2));
            byte l = nibbleValues.get("l" + s.charAt(i * 2 + 1));
            ret[i] = (byte) (h ^ l);
        }

        return ret;
    }

    public static byte[] removeFirstByte(byte[] source) {
        byte[] ret = null;

        // Null or empty input returns null, not an empty array.
        if (source == null || source.length == 0) {
            return null;
        }
        ret = new byte[source.length - 1];
        // For a one-byte input the result has length 0 on either branch.
        if (source.length == 1 && source[0] == 0) {
            ret = new byte[0];
        } else {
            System.arraycopy(source, 1, ret, 0, source.length - 1);
        }

        return ret;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // When one input is null or empty the other is returned as it is, so the result may be a
        // or b itself; two nulls give null.
        byte[] ret = a;

        if (a == null || a.length == 0) {
            ret = b;
        } else if (b != null && b.length != 0) {
            ret = new byte[a.length + b.length];
            System.arraycopy(a, 0, ret, 0, a.length);
            System.arraycopy(b, 0, ret, a.length, b.length);
        }

        return ret;
    }

    public static String toHexString(byte[] bytes) {
        final String[] hexDigits = new String[]{"0", "1", "2", "3", "4", "5",
                "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        String hex = "";
        // Each byte becomes two uppercase digits, high nibble first: -1 (0xFF) gives "FF".
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            hex += hexDigits[(value >> 4) & 0x0F];
            hex += hexDigits[value & 0x0F];
        }
        return hex;
    }

    public static byte[] xor(byte[] a, byte[] b) {
        // The result has the longer length, but positions past the shorter array stay zero: {1,2}
        // xor {3} gives {2,0}.
        byte[] ret = new byte[a.length < b.length ? b.length : a.length];
        for (int i = 0; i < a.length && i < b.length; ++i) {
            ret[i] = (byte) (a[i] ^ b[i]);
        }
        return ret;
    }

    /**
     * Shifts every byte one place toward index 0 and moves the first byte to the end, in place:
     * {1,2,3} becomes {2,3,1}. An empty array throws.
     */
    public static byte[] rotateLeft(byte[] source) {
        byte tmp = source[0];
        for (int i = 0; i < source.length - 1; ++i) {
            source[i] = source[i + 1];
        }
        source[source.length - 1] = tmp;

        return source;
    }

    /**
     * Rotates in place the other way: {1,2,3} becomes {3,1,2}.
     */
    public static byte[] rotateRight(byte[] source) {
        byte tmp = source[source.length - 1];
        for (int i = source.length - 1; i > 0; --i) {
            source[i] = source[i - 1];
        }
        source[0] = tmp;

        return source;
    }
}
