package ro.soldetix.certs;

import java.math.BigInteger;

import org.bouncycastle.asn1.DERInteger;

/**
 * Hexadecimal text for serial numbers, fingerprints and other binary values. No result carries a
 * "0x" prefix; callers add it where they show one.
 */
public final class SerialNumberFormatter {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /** Bytes shown on one line of a hex dump. */
    private static final int DUMP_LINE_LENGTH = 16;

    private SerialNumberFormatter() {
    }

    /**
     * @return the serial number as hex digits, or null for a null serial
     */
    public static String format(BigInteger serial) {
        if (serial == null) {
            return null;
        }
        // No padding to whole bytes, so 10 gives "A" and not "0A". A negative serial keeps its
        // sign, so -255 gives "-FF".
        return serial.toString(16).toUpperCase();
    }

    /**
     * @return a byte array, a BigInteger or a Number as hex digits; other objects as their text
     */
    public static String toHex(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return toHexString((byte[]) value);
        }
        if (value instanceof BigInteger) {
            return format((BigInteger) value);
        }
        if (value instanceof Number) {
            // Only the long value is used, so a fractional part is dropped: 2.9 gives "2".
            return format(BigInteger.valueOf(((Number) value).longValue()));
        }
        return value.toString();
    }

    /**
     * @return the bytes as hex digits, two per byte
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The shift sign-extends a negative byte, and the mask keeps only the upper four bits,
            // so (byte) 0xAB gives "AB" and not "FFFFFFFAB".
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * @return the value of the INTEGER as hex digits
     */
    public static String formatInteger(DERInteger value) {
        if (value == null) {
            return null;
        }
        return format(value.getValue());
    }

    /**
     * One line of a hex dump: the first len bytes of buf as hex, then as printable characters,
     * ending in a newline.
     */
    public static String hexDumpLine(byte[] buf, int len) {
        StringBuilder hex = new StringBuilder();
        StringBuilder text = new StringBuilder();
        // Always 16 columns. Missing ones are filled with three spaces so the text column lines up
        // on a short last line. A len above buf.length makes the indexing throw.
        for (int i = 0; i < DUMP_LINE_LENGTH; i++) {
            if (i < len) {
                byte b = buf[i];
                hex.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]).append(' ');
                // Only printable ASCII is shown. Bytes from 0x80 are negative in Java, so they
                // become '.' like control characters.
                text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
            } else {
                hex.append("   ");
            }
        }
        return hex.append("  ").append(text).append('\n').toString();
    }

    /**
     * Inserts delim after every size characters, counted from the left. The callers all pass true
     * for fromLeft.
     */
    public static String groupCharacters(String s, String delim, int size, boolean fromLeft) {
        // A string no longer than one group is returned unchanged, without a delimiter.
        if (s == null || size <= 0 || s.length() <= size) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(s, 0, size);
        for (int i = size; i < s.length(); i += size) {
            // The last group may be shorter: "ABCDEF" with size 4 and ":" gives "ABCD:EF".
            sb.append(delim).append(s, i, Math.min(i + size, s.length()));
        }
        return sb.toString();
    }

    /**
     * Left-pads hex with '0' to a multiple of size characters.
     */
    public static String alignGroups(String hex, int size) {
        if (hex == null || size <= 0) {
            return hex;
        }
        StringBuilder sb = new StringBuilder(hex);
        // "ABC" with size 4 becomes "0ABC". An empty string stays empty, since 0 is a multiple of
        // any size.
        while (sb.length() % size != 0) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
